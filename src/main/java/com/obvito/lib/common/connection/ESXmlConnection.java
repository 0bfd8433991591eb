/*
 * Wraps ESConnection so a successful response body is parsed into a DOM Document before it reaches
 * the caller, while failures pass straight through. A new DocumentBuilderFactory is made for each
 * response.
 */
package com.obvito.lib.common.connection;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class ESXmlConnection extends ESConnection {

    public ESXmlConnection(String url, final XmlConnectionListener listener) {
        super(url, new ConnectionListener() {
            @Override
            public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
                if (null != listener) {
                    listener.onConnectionFailed(statusCode, needCheckNetwork, ex);
                }
            }

            @Override
            public void onConnectionSuccess(byte[] bodyData) {
                if (null != listener) {
                    // Any exception here, including a parse error or a null body that makes the
                    // ByteArrayInputStream constructor throw, becomes a failure below. So the
                    // caller gets onConnectionSuccess only with a parsed document.
                    try {
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(bodyData);
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // 关闭外部实体解析，解析器不支持该特性时忽略
                        try {
                            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        } catch (ParserConfigurationException ignored) {
                        }
                        // Each feature is set in its own try, so an unsupported first feature does
                        // not stop the second from being set.
                        try {
                            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(inputStream);
                        listener.onConnectionSuccess(doc);
                    } catch (Exception e) {
                        // Calls this wrapper's own onConnectionFailed with status 0,
                        // needCheckNetwork true and the parse exception.
                        onConnectionFailed(0, true, e);
                    }
                }
            }
        });
    }

    public interface XmlConnectionListener {
        public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex);

        public void onConnectionSuccess(Document document);
    }
}
