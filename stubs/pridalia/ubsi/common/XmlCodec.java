// 框架类 pridalia.ubsi.common.XmlCodec 的替代实现（stub）：带类型的XML编解码，元素名为类型，Map项以key属性命名
package pridalia.ubsi.common;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlCodec {

    /**
     * 编码为XML
     *
     * @param data   数据
     * @param cdata  字符串是否使用CDATA
     * @param header 是否输出XML声明
     */
    public static String encode(Object data, boolean cdata, boolean header) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(element(doc, data, cdata));
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, header ? "no" : "yes");
        StringWriter out = new StringWriter();
        tf.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    static Element element(Document doc, Object data, boolean cdata) {
        String tag = data == null ? "null" : data instanceof Boolean ? "bool" : data instanceof Integer ? "int"
                : data instanceof Long ? "long" : data instanceof Number ? "double"
                : data instanceof List ? "list" : data instanceof Map ? "map" : "str";
        Element e = doc.createElement(tag);
        if (data instanceof List) {
            for (Object item : (List<?>) data) {
                e.appendChild(element(doc, item, cdata));
            }
        } else if (data instanceof Map) {
            for (Map.Entry<?, ?> item : ((Map<?, ?>) data).entrySet()) {
                Element child = element(doc, item.getValue(), cdata);
                child.setAttribute("key", String.valueOf(item.getKey()));
                e.appendChild(child);
            }
        } else if (data != null) {
            String text = data.toString();
            e.appendChild(cdata && tag.equals("str") ? doc.createCDATASection(text) : doc.createTextNode(text));
        }
        return e;
    }

    /**
     * 解码XML，格式错误时抛出异常
     */
    public static Object decode(String xml) throws Exception {
        return value(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    static Object value(Element e) {
        String text = e.getTextContent();
        switch (e.getTagName()) {
            case "null":
                return null;
            case "str":
                return text;
            case "bool":
                return Boolean.parseBoolean(text.trim());
            case "int":
                return Integer.parseInt(text.trim());
            case "long":
                return Long.parseLong(text.trim());
            case "double":
                return Double.parseDouble(text.trim());
            case "list":
            case "map":
                List<Object> list = new ArrayList<>();
                Map<String, Object> map = new LinkedHashMap<>();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        list.add(value((Element) n));
                        map.put(((Element) n).getAttribute("key"), list.get(list.size() - 1));
                    }
                }
                return e.getTagName().equals("list") ? list : map;
            default:
                throw new IllegalArgumentException("unknown type: " + e.getTagName());
        }
    }
}
