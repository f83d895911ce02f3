/*
 * Turns throwables into text for messages and logs. The full-trace methods return what
 * printStackTrace writes. The kernel methods keep a limited number of lines, starting at the first
 * one that names an exception, and one of them first walks to the deepest cause.
 */
package kd.fi.gl.formplugin.excel;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Throwable 的帮助类
 *
 */
public class ThrowableHelper {
	/**
	 * 将throwable 转化成可打印的字符串，与printStackTrace 的显示效果一样，占用空间会大些
	 * 
	 * @param exception
	 * @return
	 */
	public static String toString(Exception exception) {
		// Widening to Throwable makes the call below resolve to the Throwable overload rather than
		// back to this method.
		Throwable cause = exception;
		return toString(cause);
	}

	/**
	 * 将throwable 转化成可打印的字符串，与printStackTrace 的显示效果一样，占用空间会大些
	 * 
	 * @param t
	 * @return
	 */
	public static String toString(Throwable t) {
		if (null == t)
			return null;

		StringBuilder upper = new StringBuilder();

		if (null != t.getCause() && null != t.getCause().getStackTrace()) {
			upper.append(toString(t.getCause()) + "\n");
		}

		StringWriter sW = new StringWriter();

		try {
			PrintWriter pW = new PrintWriter(sW);
			t.printStackTrace(pW);
			pW.flush();
			pW.close();
		} catch (Exception e) {
		}
		return sW.toString();
	}

    public static String[] generatekernelMessage(Throwable throwable, int level) {

        String[] result = new String[0];
        if (throwable == null) {
            return result;
        }
        List<String> lines = new ArrayList<String>();
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            LineNumberReader reader = new LineNumberReader(new StringReader(sw.toString()));
            String line = reader.readLine();
            boolean foundCased = false;
            while (line != null) {
                // Once a line contains either marker, every later line is kept too; for example,
                // with level 3 a trace whose first line names an exception yields that line and
                // the next two stack frames.
                if ((line.contains("Caused By")) || (line.contains("Exception")) || (foundCased)) {
                    lines.add(line);
                    foundCased = true;
                }
                // The limit is checked after each line is read, so a level of zero or less still
                // stops after the first line and returns at most that one line.
                if (lines.size() >= level) {
                    break;
                }
                line = reader.readLine();
            }
        } catch (IOException ex) {
            lines.add(ex.toString());
        }
        return lines.toArray(result);
    }

    public static String generatekernelMessageInfo(Throwable throwable, int level) {
        String[] msgs = generatekernelMessage(throwable, level);
        return String.join("\n", msgs);
    }

    public static String generateFirstThreadCauseMessageInfo(Throwable throwable, int level) {
        // Walks to the innermost cause so the kernel lines describe the original failure; a null
        // throwable gives an empty string, since the empty array joins to nothing.
        while ((throwable != null) && (throwable.getCause() != null)) {
            throwable = throwable.getCause();
        }
        return generatekernelMessageInfo(throwable, level);
    }

    /**
     * 打印错误堆栈
     *
     * @param t
     * @return
     */
    public static String printError(Throwable t) {
        if (null == t)
            return null;
        StringBuilder upper = new StringBuilder();
        if (null != t.getCause() && null != t.getCause().getStackTrace()) {
            upper.append(printError(t.getCause())).append("\n");
        }
        StringWriter sW = new StringWriter();
        try (PrintWriter pW = new PrintWriter(sW)) {
            t.printStackTrace(pW);
            pW.flush();
        } catch (Exception e) {
        }
        return sW.toString();
    }
}
