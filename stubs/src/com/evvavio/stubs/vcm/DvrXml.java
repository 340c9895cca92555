/*
 * Stand-in support for the VCM stand-in: writes a VCM DVR list as the XML that
 * com.evvavio.library.common.ParseXml.getDvrListFromXml reads (the "XML" column of a server list).
 */
package com.evvavio.stubs.vcm;

import java.util.List;

final class DvrXml {

	private DvrXml() {
	}

	static String write(List<String[]> dvrs) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ServerList>");
		for (String[] dvr : dvrs) {
			sb.append("<Server");
			for (int i = 0; i < dvr.length; i++) {
				sb.append(' ').append(VcmStandIn.DVR_COLUMNS[i]).append("=\"").append(escape(dvr[i])).append('"');
			}
			sb.append("/>");
		}
		return sb.append("</ServerList>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
