/*
 * Maps a notice entity name to a new sender object on each call; any other name yields null, which
 * NoticeSendExecutor treats as nothing to send.
 */
package kd.fi.gl.notice;

public class NoticeSenderFactory {
    private NoticeSenderFactory(){}

    public static INoticeSender getNoticeSender(String entityName) {
        switch (entityName) {
            case "gl_acnotice" :
                return new ACNoticeSender();
            case "gl_cfnotice" :
                return new CFNoticeSender();
            default :
                return null;
        }
    }

}
