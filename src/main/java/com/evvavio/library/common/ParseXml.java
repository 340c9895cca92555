package com.evvavio.library.common;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

public class ParseXml {

    /**
     * Reads the DVR list a VCM sends in the XML column of its server-list reply. Each child element
     * of the root is one DVR, and its attributes are the row's columns, e.g.
     * <pre>
     * &lt;ServerList&gt;
     *   &lt;Server Name="Lobby" IP="10.0.0.5" Port="8000" UseVigilConnect="0" VigilDvrAliasName=""
     *           DVRGroupKey="Servers\Floor 1\" CRSerialNumber="0012AB" SupportCloudRecording="1"/&gt;
     * &lt;/ServerList&gt;
     * </pre>
     * XML that cannot be read gives no rows.
     */
    public static Vector<HashMap<String, String>> getDvrListFromXml(String xml) {
        Vector<HashMap<String, String>> rows = new Vector<HashMap<String, String>>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        row.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    rows.add(row);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            rows.clear();
        }
        return rows;
    }
}
