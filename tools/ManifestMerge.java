/*
 * Merges library Android manifests into an app manifest and writes the result to the first
 * argument. The app manifest comes from the second argument. Each later argument is either a
 * KEY=VALUE placeholder or a library .xml file. Two maps are built from the app and then grow as
 * libraries are merged: one keyed by "tag:name" for application children, one keyed by permission
 * name. Removals marked tools:node="remove" run only after every library is merged. Attribute
 * cleanup and placeholder filling follow, and the tree is written last.
 */
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A minimal manifest merger for the build (run as a single-file program):
 * java ManifestMerge.java out.xml app.xml KEY=VALUE... lib1.xml lib2.xml...
 * It adds each library's uses-permissions, application meta-data and components to the app's
 * manifest, merges components of the same name (their children are joined), fills ${KEY}
 * placeholders, honours tools:node="remove" and drops the other tools: attributes.
 */
public class ManifestMerge {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * Only library application children with these tags are merged; any other tag is skipped.
     */
    private static final String[] COMPONENTS = {"activity", "activity-alias", "service", "receiver", "provider", "meta-data"};

    public static void main(String[] args) throws Exception {
        Map<String, String> placeholders = new HashMap<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document app = factory.newDocumentBuilder().parse(new File(args[1]));
        Element appManifest = app.getDocumentElement();
        Element application = child(appManifest, "application");
        Map<String, Element> byName = new HashMap<>();
        for (Element e : children(application)) {
            // The key uses the name exactly as written in the app, e.g. "activity:com.app.Main",
            // so a library entry matches it only when it produces the same string.
            byName.put(e.getTagName() + ":" + e.getAttributeNS(ANDROID, "name"), e);
        }
        Map<String, Element> permissions = new HashMap<>();
        for (Element e : children(appManifest)) {
            if (e.getTagName().equals("uses-permission")) permissions.put(e.getAttributeNS(ANDROID, "name"), e);
        }
        // Placeholders are only collected here and applied once at the end, so their position
        // among the files does not matter. A repeated KEY keeps its last value. An argument with
        // no "=" throws ArrayIndexOutOfBoundsException at kv[1].
        for (int i = 2; i < args.length; i++) {
            if (!args[i].endsWith(".xml")) {
                String[] kv = args[i].split("=", 2);
                placeholders.put(kv[0], kv[1]);
                continue;
            }
            Element lib = factory.newDocumentBuilder().parse(new File(args[i])).getDocumentElement();
            String libPackage = lib.getAttribute("package");
            for (Element e : children(lib)) {
                // The first occurrence of a permission wins, whether it comes from the app or an
                // earlier library. Each new copy goes before <application>.
                if (e.getTagName().equals("uses-permission") && !permissions.containsKey(e.getAttributeNS(ANDROID, "name"))) {
                    Element copy = (Element) app.importNode(e, true);
                    appManifest.insertBefore(copy, application);
                    permissions.put(e.getAttributeNS(ANDROID, "name"), copy);
                }
            }
            Element libApplication = child(lib, "application");
            if (libApplication == null) continue;
            for (Element e : children(libApplication)) {
                if (!java.util.Arrays.asList(COMPONENTS).contains(e.getTagName())) continue;
                String name = e.getAttributeNS(ANDROID, "name");
                // A relative name such as ".Foo" in package "com.lib" becomes "com.lib.Foo". It is
                // written back before importNode so the copy carries the full name.
                if (name.startsWith(".")) {
                    name = libPackage + name;
                    e.setAttributeNS(ANDROID, "android:name", name);
                }
                String key = e.getTagName() + ":" + name;
                Element existing = byName.get(key);
                if (existing == null) {
                    Element copy = (Element) app.importNode(e, true);
                    application.appendChild(copy);
                    byName.put(key, copy);
                } else if (!"remove".equals(existing.getAttributeNS(TOOLS, "node"))) {
                    for (Element c : children(e)) existing.appendChild(app.importNode(c, true));
                }
            }
        }
        // Running this after all merging lets an app entry marked remove also cover any library
        // entries with the same key.
        for (Element e : byName.values()) {
            if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) e.getParentNode().removeChild(e);
        }
        for (Element e : permissions.values()) {
            if ("remove".equals(e.getAttributeNS(TOOLS, "node"))) e.getParentNode().removeChild(e);
        }
        // This runs after the removal passes because those passes still read the tools:node
        // attributes that clean deletes.
        clean(appManifest, placeholders);
        appManifest.removeAttribute("xmlns:tools");
        File out = new File(args[0]);
        // getAbsoluteFile gives a bare file name a parent directory to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out));
    }

    /** Drops tools: attributes and fills ${KEY} placeholders in every attribute below e. */
    private static void clean(Element e, Map<String, String> placeholders) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop walks backwards because removing an attribute shifts the indices in the live
        // NamedNodeMap.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI())) {
                e.removeAttributeNode(a);
                continue;
            }
            String v = a.getValue();
            for (Map.Entry<String, String> p : placeholders.entrySet()) {
                // For example, "${applicationId}.provider" with applicationId=com.app becomes
                // "com.app.provider". Placeholders with no matching key stay as text.
                v = v.replace("${" + p.getKey() + "}", p.getValue());
            }
            a.setValue(v);
        }
        for (Element c : children(e)) clean(c, placeholders);
    }

    private static Element child(Element parent, String tag) {
        // Returns the first matching direct child, or null.
        for (Element e : children(parent)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * Keeps element nodes only, skipping text and comments. It returns a separate list, so callers
     * can change the tree while looping over it.
     */
    private static java.util.List<Element> children(Element parent) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }
}
