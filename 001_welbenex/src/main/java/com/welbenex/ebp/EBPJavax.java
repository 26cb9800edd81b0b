package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The servlet side of the EBP services: checking a request's parameters and user, and the XML replies.
 */
public class EBPJavax {

    /**
     * Fills values from the request: the required parameters must be present and match their
     * patterns, the optional ones get their defaults; SYSUID is the caller, SYSGID the caller's RAC groups.
     *
     * @return true on a fault, with values code (the service) and message set
     */
    public static boolean checkAll(HttpServletRequest request, EBP.Services service, String[] reqParms, Pattern[] reqDataTypes, String[] optParms,
            Pattern[] optDataTypes, String[] optDefaults, EBP.ParmsDict values) {
        try {
            values.put("SYSUID", APIUtils.getAuthorizedUser(request));
        } catch (IllegalStateException e) {
            values.put("message", e.getMessage());
            values.put("code", service.name());
            return true;
        }
        if (EBP.OurRAC != null) {
            values.put("SYSGID", EBP.OurRAC.getGroups(values.get("SYSUID")));
        }
        for (int i = 0; i < reqParms.length + optParms.length; i++) {
            boolean required = i < reqParms.length;
            String name = required ? reqParms[i] : optParms[i - reqParms.length];
            String value = request.getParameter(name);
            if ((value == null || value.isEmpty()) && required) {
                EBP.log(values, "HCI701E", name);
            } else if (value == null || value.isEmpty()) {
                value = optDefaults[i - reqParms.length];
            } else if (!(required ? reqDataTypes[i] : optDataTypes[i - reqParms.length]).matcher(value).matches()) {
                EBP.log(values, "HCI702E", name, value);
            }
            if (values.containsKey("code")) {
                values.put("code", service.name());
                return true;
            }
            values.put(name, value);
        }
        return false;
    }

    /**
     * Answers 400 with the XML document error holding uri, code and message.
     */
    public static void genError(HttpServletResponse response, String uri, EBP.ParmsDict values) throws IOException {
        EBP.ParmsDict error = new EBP.ParmsDict();
        error.put("uri", uri);
        error.put("code", values.get("code"));
        error.put("message", values.get("message"));
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        genXMLDocument("error", response, error, true);
    }

    /**
     * Answers with the XML document name holding the values as elements.
     *
     * @param declaration true: the document starts with the XML declaration
     */
    public static void genXMLDocument(String name, HttpServletResponse response, EBP.ParmsDict values, boolean declaration) throws IOException {
        StringBuilder xml = new StringBuilder(declaration ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" : "").append('<').append(name).append('>');
        for (Map.Entry<String, String> value : values.entrySet()) {
            xml.append('<').append(value.getKey()).append('>').append(escape(value.getValue())).append("</").append(value.getKey()).append('>');
        }
        response.setContentType("text/xml;charset=UTF-8");
        response.getWriter().write(xml.append("</").append(name).append('>').toString());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
