/*
 * DOM and resource XML helpers. Child lookups match element names case-insensitively, either the
 * whole name or the local part after a namespace prefix. getChildText combines that lookup with
 * first-text-node extraction. parseDocument builds a DOM from a stream with external entities
 * turned off where supported, and readMenuItems turns an Android menu resource into ListItem
 * entries.
 */
package com.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.menu.StringResources;
import com.android.mixplorer.menu.ThemeManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

public class XmlUtils {

  /**
   * Returns the value of the first direct text-node child, which may be only whitespace, such as
   * the indentation before a first child element. A null element, no children or no text child
   * give null.
   */
  public static String getText(Element e) {
    if (e != null && e.hasChildNodes()) {
      Node child = e.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.TEXT_NODE) {
          return child.getNodeValue();
        }
        child = child.getNextSibling();
      }
    }
    return null;
  }

  /**
   * DOM returns an empty string, not null, for a missing attribute.
   */
  public static String getAttribute(Element element, String attr) {
    return element.getAttribute(attr);
  }

  /**
   * Walks the compiled menu resource with a pull parser and adds a ListItem for each visible item
   * tag; enabled defaults to true. Reference attributes have their first character stripped to
   * leave the numeric resource id. Any exception, such as an item without id or title, ends the
   * walk, and the items collected so far are returned.
   */
  public static List readMenuItems(Context context, int menuId) {
    List menu = new ArrayList();
    try {
      final String androidNS = "http://schemas.android.com/apk/res/android";
      Resources res = context.getResources();
      final XmlResourceParser xpp = res.getXml(menuId);
      assert xpp != null;
      xpp.next();// set cursor to start
      int eventType = xpp.getEventType();
      ListItem action = null;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        String id = null;
        if (eventType == XmlPullParser.START_TAG) {
          id = xpp.getName();
          if (id.equalsIgnoreCase("item")) {
            boolean visible = xpp.getAttributeBooleanValue(androidNS,
                "visible", true);
            if (visible) {
              boolean enabled = xpp.getAttributeBooleanValue(androidNS,
                  "enabled", true);
              int rid = Integer.parseInt(xpp.getAttributeValue(androidNS,
                  "id").substring(1));
              String title = xpp.getAttributeValue(androidNS, "title");
              int stringId = Integer.parseInt(title.substring(1));
              String iconId = xpp.getAttributeValue(androidNS, "icon");
              String tag = xpp.getAttributeValue(androidNS, "tag");
              // The icon is optional: without an icon attribute the item gets a null drawable.
              Drawable icon = (iconId != null) ? ThemeManager
                  .loadPressableDrawable(Integer.parseInt(iconId
                      .substring(1)), true) : null;
              action = new ListItem(
                  rid,
                  icon,
                  StringResources.getPlainString(stringId),
                  new Object[] { tag },
                  0);
              action.enabled = enabled;
              menu.add(action);
            }
          }
        }
        eventType = xpp.next();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return menu;
  }

  /**
   * Parses through a character stream decoded with the platform default charset, so the document's
   * own encoding declaration does not choose the decoding. Returns null on any failure, whose
   * stack trace is printed.
   */
  public static Document parseDocument(InputStream inputStream) {
    Document doc = null;
    try {
      InputSource is = new InputSource();
      BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
      is.setCharacterStream(r);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities where the parser supports it
      try {
        // An unsupported feature throws ParserConfigurationException, which is ignored so parsing
        // still proceeds.
        factory.setFeature(
            "http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature(
            "http://xml.org/sax/features/external-parameter-entities", false);
      } catch (ParserConfigurationException e) {
      }
      // Entity references stay as nodes instead of being replaced by their text.
      factory.setExpandEntityReferences(false);
      doc = factory.newDocumentBuilder().parse(is);
      r.close();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return doc;
  }

  /**
   * Exact-name lookup through the attribute map; returns "" rather than null when the element
   * lacks that attribute or has none at all.
   */
  public static String getAttributeValue(final Element el,
      final String attribute) {
    if (el.hasAttributes()) {
      final Node nd = el.getAttributes().getNamedItem(attribute);
      if (nd != null) {
        return nd.getNodeValue();
      }
    }
    return "";
  }

  /**
   * Text of the first matching child (see findChild), or null when no child matches or the match
   * has no text node.
   */
  public static String getChildText(final Element item, final String tag) {
    return getText(findChild(item, tag));
  }

  /**
   * Same lookup and result as getChildText.
   */
  public static String getChildText2(final Element item, final String tag) {
    return getText(findChild(item, tag));
  }

  /**
   * Scans direct children only and returns the first element whose full name, or local part after
   * the first colon, equals childName ignoring case; for example, d:href matches href. Returns
   * null when none match.
   */
  public static Element findChild(final Element item, final String childName) {
    NodeList children2 = item.getChildNodes();
    for (int j = 0; j < children2.getLength(); j++) {
      Node n = children2.item(j);
      if (n instanceof Element) {
        String name = n.getNodeName();
        if (!name.equalsIgnoreCase(childName)) {
          final int idx = name.indexOf(":");
          if (idx >= 0) {
            name = name.substring(idx + 1);
          }
          if (!name.equalsIgnoreCase(childName)) {
            continue;
          }
        }
        return (Element) n;
      }
    }
    return null;
  }

  /**
   * Uses the same matching as findChild but collects every match in document order, giving an
   * empty list when none match.
   */
  public static List findChildren(final Element item, final String childName) {
    final List list = new ArrayList();
    NodeList children2 = item.getChildNodes();
    Element e;
    for (int j = 0; j < children2.getLength(); j++) {
      Node n = children2.item(j);
      if (n instanceof Element) {
        String name = n.getNodeName();
        if (!name.equalsIgnoreCase(childName)) {
          final int idx = name.indexOf(":");
          if (idx >= 0) {
            name = name.substring(idx + 1);
          }
          if (!name.equalsIgnoreCase(childName)) {
            continue;
          }
        }
        e = (Element) n;
        list.add(e);
      }
    }
    return list;
  }
}
