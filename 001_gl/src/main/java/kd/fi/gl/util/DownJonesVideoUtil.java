/*
 * Asks a remote SOAP service for a viewing URL of a bill attachment. GetBillIAndAttachmentViewUrl
 * builds the envelope from the bill number (bill type followed by bill id) and the file name,
 * escaping both, and posts it to getURl plus the service path. It reads a JSON reply and returns
 * its "description" when "status" is "1". GetBillIViewUrl uses the same call with a PDF file named
 * after the bill.
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.util.HttpUtils;

public class DownJonesVideoUtil {
    /**
     * Service path with its operation query; it is appended to getURl's base address to form the
     * endpoint.
     */
    private static final String getAttachFileUrl = "/XSmart.WebService2CQYTest/services/IScanWebServiceImplService.asmx?op=GetBillAttachmentViewUrl";

    private static String getURl() {

        return "http://203.0.113.10:8080";
    }

    public static String GetBillIAndAttachmentViewUrl(String billType, String billId, String fileName) {

        Map<String, String> keypair = new HashMap<>();
        keypair.put("Content-Type", "text/xml; charset=utf-8");
        keypair.put("SOAPAction", "http://PaperPark.WebService/services/IScanWebServiceImplService/GetBillAttachmentViewUrl");

        String formate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + "  <soap:Body>\n"
                + "    <GetBillAttachmentViewUrl xmlns=\"http://PaperPark.WebService/services/IScanWebServiceImplService\">\n"
                + "      <billNo>%s</billNo>\n"
                + "      <filename>%s</filename>\n" + "    </GetBillAttachmentViewUrl>\n" + "  </soap:Body>\n"
                + "</soap:Envelope>";

        // The bill number is the two parts joined: "AB" and "123" give "AB123". Escaping keeps
        // values containing markup characters from breaking the envelope.
        String res = HttpUtils.post(getURl() + getAttachFileUrl, keypair, String.format(formate, xmlEscape(billType + billId), xmlEscape(fileName)), true);

        // response is JSON carrying "status" and "description" (the url)
        String resultUrl = "";
        // An empty string is returned for a null or empty reply and for any status other than "1".
        // A reply that is not a JSON object makes the parse or cast throw.
        if (null != res && !"".equals(res)) {
            JSONObject obj = (JSONObject) JSONObject.parse(res);
            String status = obj.getString("status");
            if ("1".equals(status)) {
                resultUrl = obj.getString("description");
            }
        }

        return resultUrl;

    }

    // escapes text placed inside the SOAP body
    private static String xmlEscape(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first, so the entities produced by the later replacements are not
        // escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    //获取凭证IVIEW的URL
    public static String GetBillIViewUrl(String billType, String billId) {
        // For "AB" and "123" the requested file is "AB123.pdf".
        return GetBillIAndAttachmentViewUrl(billType, billId, billType + billId + ".pdf");
    }

}
