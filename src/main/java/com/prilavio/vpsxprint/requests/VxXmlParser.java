/*
 * Turns a reply string into a fault, an object and a list by walking the DOM and matching element
 * names to classes and fields through reflection. The constructor handles each child of the root.
 * build finds a class by simple name across PACKAGES and instantiate creates it. fill sets fields
 * by name, and value converts text or calls fill again for nested types, so the recursion follows
 * the nesting of the XML. A document that cannot be parsed gives fault type "1"; values that do
 * not fit a field are skipped without notice.
 */
package com.prilavio.vpsxprint.requests;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a reply {@code <response>...</response>}: {@code <fault>} gives vxFaultItem, {@code <list>} gives parseArray,
 * any other {@code <ClassName>} gives parseObject, an instance of that app class filled from its child elements
 * (the request object itself when the name is the request's class).
 */
public class VxXmlParser {
    /**
     * Tried in this order; the first package that has a class with the name wins.
     */
    private static final String[] PACKAGES = {"requests", "session", "objects", "securescan.objects", "securescan"};

    public VxFaultItem vxFaultItem = new VxFaultItem();
    public Object parseObject;
    public ArrayList<?> parseArray;

    public VxXmlParser() {
    }

    public VxXmlParser(String xml, Object requestObject) {
        // Null or blank input keeps the empty fault and null results, which VxLogon-style checks
        // read as success with no data.
        if (xml == null || xml.trim().isEmpty()) return;
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            vxFaultItem.faultType = "1";
            vxFaultItem.faultString = "Unreadable reply";
            return;
        }
        // Children are handled in document order, so a later list replaces parseArray and a later
        // object replaces parseObject.
        for (Element e : children(root)) {
            String name = e.getTagName();
            if (name.equals("fault")) {
                vxFaultItem.faultType = text(e, "faultType");
                vxFaultItem.faultString = text(e, "faultString");
            } else if (name.equals("list")) {
                ArrayList<Object> items = new ArrayList<>();
                for (Element item : children(e)) {
                    // A "string" child keeps its raw text; a tag with no matching class adds null
                    // to the list.
                    items.add(item.getTagName().equals("string") ? item.getTextContent() : build(item, null));
                }
                parseArray = items;
            } else {
                parseObject = build(e, requestObject);
            }
        }
    }

    private static String text(Element parent, String name) {
        // Returns "" when the child is missing, so the fault strings are never null.
        for (Element e : children(parent)) if (e.getTagName().equals(name)) return e.getTextContent();
        return "";
    }

    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text and comment nodes between elements are skipped.
            if (n instanceof Element) out.add((Element) n);
        }
        return out;
    }

    /** An object of the element's class (or the request object when it is of that class), filled from the element. */
    private static Object build(Element e, Object requestObject) {
        // When the tag equals the request's class name, the request object itself is filled in
        // place, so its fields take the reply's values.
        if (requestObject != null && requestObject.getClass().getSimpleName().equals(e.getTagName())) {
            fill(requestObject, e);
            return requestObject;
        }
        Class<?> cls = classFor(e.getTagName());
        if (cls == null) return null;
        Object o = instantiate(cls);
        if (o != null) fill(o, e);
        return o;
    }

    private static Class<?> classFor(String simpleName) {
        for (String p : PACKAGES) {
            try {
                // Example: "MxPrinter" tries com.prilavio.vpsxprint.requests.MxPrinter, then
                // session.MxPrinter, and so on down PACKAGES.
                return Class.forName("com.prilavio.vpsxprint." + p + "." + simpleName);
            } catch (ClassNotFoundException ignore) {
                // try the next package
            }
        }
        return null;
    }

    /** Uses the no-argument constructor, else the first one with null/zero arguments. */
    private static Object instantiate(Class<?> cls) {
        try {
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception noDefault) {
            try {
                // Uses whatever constructor comes first in the array getDeclaredConstructors
                // returns.
                Constructor<?> c = cls.getDeclaredConstructors()[0];
                c.setAccessible(true);
                Class<?>[] types = c.getParameterTypes();
                Object[] args = new Object[types.length];
                // Example: parameters (String, int, boolean) receive (null, 0, false).
                for (int i = 0; i < types.length; i++) args[i] = defaultValue(types[i]);
                return c.newInstance(args);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private static Object defaultValue(Class<?> t) {
        if (!t.isPrimitive()) return null;
        if (t == boolean.class) return false;
        if (t == char.class) return '\0';
        if (t == long.class) return 0L;
        if (t == double.class) return 0.0;
        if (t == float.class) return 0f;
        if (t == byte.class) return (byte) 0;
        if (t == short.class) return (short) 0;
        // int falls through to here, as do any primitives not tested above.
        return 0;
    }

    private static Field field(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // A static field with the name ends the search, so the name is ignored even if a
                // superclass has an instance field by it.
                if (Modifier.isStatic(f.getModifiers())) return null;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignore) {
                // look in the superclass
            }
        }
        return null;
    }

    /** Sets the object's fields from the element's children by name; List fields collect repeated children. */
    public static void fill(Object o, Element e) {
        // Records which List fields this call has already reset. The first matching child replaces
        // any existing list, such as one left from the request object, and later children append;
        // example: an items list of [x] with children <items>a</items><items>b</items> becomes [a,
        // b].
        List<String> cleared = new ArrayList<>();
        for (Element child : children(e)) {
            Field f = field(o.getClass(), child.getTagName());
            if (f == null) continue;
            try {
                if (List.class.isAssignableFrom(f.getType())) {
                    @SuppressWarnings("unchecked") List<Object> list = (List<Object>) f.get(o);
                    if (list == null || !cleared.contains(f.getName())) {
                        list = new ArrayList<>();
                        f.set(o, list);
                        cleared.add(f.getName());
                    }
                    Type g = f.getGenericType();
                    Class<?> elementType = String.class;
                    // A raw List, or a type argument that is not a plain class, falls back to
                    // String elements.
                    if (g instanceof ParameterizedType && ((ParameterizedType) g).getActualTypeArguments()[0] instanceof Class) {
                        elementType = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
                    }
                    list.add(value(elementType, child));
                } else {
                    // A value that throws while converting or setting leaves the field unchanged.
                    f.set(o, value(f.getType(), child));
                }
            } catch (Exception ignore) {
                // a value that does not fit the field is skipped
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object value(Class<?> t, Element e) {
        // The trimmed text is used for numbers, booleans and enums; String and Object fields keep
        // the untrimmed text.
        String s = e.getTextContent().trim();
        if (t == String.class || t == Object.class) return e.getTextContent();
        // Empty text gives 0; text such as "abc" throws, which fill catches, leaving the field
        // unchanged.
        if (t == int.class || t == Integer.class) return s.isEmpty() ? 0 : Integer.parseInt(s);
        if (t == long.class || t == Long.class) return s.isEmpty() ? 0L : Long.parseLong(s);
        if (t == double.class || t == Double.class) return s.isEmpty() ? 0.0 : Double.parseDouble(s);
        if (t == float.class || t == Float.class) return s.isEmpty() ? 0f : Float.parseFloat(s);
        // "true" in any case, or "1", gives true; any other text, including empty, gives false.
        if (t == boolean.class || t == Boolean.class) return s.equalsIgnoreCase("true") || s.equals("1");
        if (t.isEnum()) {
            // Enum names match without regard to case; no match sets the field to null.
            for (Object c : t.getEnumConstants()) if (((Enum) c).name().equalsIgnoreCase(s)) return c;
            return null;
        }
        // Any other type is built and filled from the element's children, one level deeper.
        Object o = instantiate(t);
        if (o != null) fill(o, e);
        return o;
    }
}
