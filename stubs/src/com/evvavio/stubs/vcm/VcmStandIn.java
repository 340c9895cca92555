/*
 * Stand-in for the VCM group server and the cloud-recording (CR) load-balance server, which share
 * one TCP listener on 127.0.0.1 (the VCM names this same listener as the balance server).
 * Protocol as com.evvavio.vcm.VCMSocket and com.evvavio.library.crs.CRSocket speak it: one request
 * per connection, framed "[[%010d]]" + body, the body a table (columns end with 0x04, rows with
 * 0x05, row 1 names the columns). A VCM request whose body starts with "CSIB640" is encrypted
 * with the project's VCM cipher and is answered the same way; CR requests are always plain.
 * Groups, users and their DVRs come from the data file (stubs/data/vcm.txt, see README.md).
 */
package com.evvavio.stubs.vcm;

import com.evvavio.stubs.servers.DataFile;
import com.evvavio.vcm.VCMCryptionBridge;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;
import java.util.zip.DeflaterOutputStream;

public final class VcmStandIn implements Closeable {

	static final char COL = 0x04;
	static final char ROW = 0x05;
	private static final String PREFIX = "CSIB640";
	private static final String LOGIN_FAILED = "InvalidUserNameorPassword";
	/** The DVR columns of a server-list row, in the data file's order. */
	static final String[] DVR_COLUMNS = {"Name", "IP", "Port", "UseVigilConnect", "VigilDvrAliasName", "DVRGroupKey",
			"CRSerialNumber", "SupportCloudRecording"};

	private final ServerSocket _server;
	/** VCM user name → {password, DVR user name, DVR password, groups (comma list)}. */
	private final Map<String, String[]> _users = new HashMap<>();
	/** DVR group name → {DVR user name, DVR password}. */
	private final Map<String, String[]> _groups = new HashMap<>();
	/** DVR group name → its DVR rows (values in DVR_COLUMNS order). */
	private final Map<String, List<String[]>> _dvrs = new LinkedHashMap<>();
	/** Server-list bodies longer than this many bytes go out compressed. */
	private int _compressAbove = 4096;
	/** The CR playback servers the balance server hands out, "ip:port". */
	private final List<String> _crServers = new CopyOnWriteArrayList<>();

	private VcmStandIn(int port, File dataFile, ToIntFunction<String> httpPorts) throws IOException {
		for (String[] r : DataFile.read(dataFile)) {
			switch (r[0]) {
				case "user":
					_users.put(r[1], new String[] {r[2], r[3], r[4], DataFile.field(r, 5)});
					break;
				case "group":
					_groups.put(r[1], new String[] {r[2], r[3]});
					break;
				case "dvr":
					String[] row = new String[DVR_COLUMNS.length];
					for (int i = 0; i < row.length; i++) {
						row[i] = DataFile.field(r, i + 2);
					}
					if (row[2].contains(":")) {
						// a reference such as "dvr:<serial>" to a stand-in's HTTP port; the VCM gives that port - 9
						row[2] = Integer.toString(httpPorts.applyAsInt(row[2]) - 9);
					}
					_dvrs.computeIfAbsent(r[1], k -> new ArrayList<>()).add(row);
					break;
				case "compress":
					_compressAbove = Integer.parseInt(r[1]);
					break;
				default:
					throw new IOException("unknown record " + r[0] + " in " + dataFile);
			}
		}
		_server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "VcmStandIn");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Listens on 127.0.0.1:port (0 picks a free port) with the users, groups and DVRs of dataFile.
	 * httpPorts gives the HTTP port of a DVR whose Port in the file is a reference ("dvr:<serial>",
	 * "cr:<serial>").
	 */
	public static VcmStandIn start(int port, File dataFile, ToIntFunction<String> httpPorts) throws IOException {
		return new VcmStandIn(port, dataFile, httpPorts);
	}

	public int getPort() {
		return _server.getLocalPort();
	}

	/** Adds a CR playback server to the balance server's answer. */
	public void addCrServer(String ip, int port) {
		_crServers.add(ip + ":" + port);
	}

	@Override
	public void close() throws IOException {
		_server.close();
	}

	private void acceptLoop() {
		while (!_server.isClosed()) {
			try {
				Socket s = _server.accept();
				Thread t = new Thread(() -> serve(s), "VcmStandIn-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] header = new byte[14];
			in.readFully(header);
			int length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII).replace("[", "").replace("]", ""));
			byte[] body = new byte[length];
			in.readFully(body);
			String text = new String(body, StandardCharsets.UTF_8);
			boolean encrypted = text.startsWith(PREFIX);
			if (encrypted) {
				text = VCMCryptionBridge.decrypt(text);
			}
			socket.getOutputStream().write(answer(parse(text), encrypted));
			socket.getOutputStream().flush();
		} catch (IOException | RuntimeException e) {
			// the client went away (VCMSocket opens its second connection in DVR-group mode and
			// closes it without a request) or sent a malformed frame; nothing to answer
		}
	}

	private byte[] answer(List<Map<String, String>> rows, boolean encrypted) throws IOException {
		Map<String, String> req = rows.isEmpty() ? new HashMap<>() : rows.get(0);
		String command = String.valueOf(req.get("Command"));
		switch (command) {
			case "HMGetServerList":
				return serverList(req, encrypted);
			case "VCMCommand":
				if ("GetVCMUserInfo".equals(req.get("Operation"))) {
					String[] user = vcmUser(req.get("Username"), req.get("Password"));
					return frame(user == null
							? table(new String[] {"Command", "ACK"}, one(command, LOGIN_FAILED))
							: table(new String[] {"Command", "ACK", "DVRUserName", "DVRPassword"},
									one(command, "OK", user[1], user[2])), encrypted);
				}
				if ("GetCRLoadBalanceServerList".equals(req.get("Operation"))) {
					List<String[]> servers = new ArrayList<>();
					if (vcmUser(req.get("Username"), req.get("Password")) != null
							|| !groupsOf(req.get("Username"), req.get("Password")).isEmpty()) {
						servers.add(new String[] {"127.0.0.1", Integer.toString(getPort())});
					}
					return frame(table(new String[] {"IP", "Port"}, servers), encrypted);
				}
				break;
			case "RecordingCommand":
				if (!"6".equals(req.get("SubCommand"))) {
					break;
				}
				// the CR balance server: the CR playback servers to use
				List<String[]> servers = new ArrayList<>();
				for (String server : _crServers) {
					int colon = server.lastIndexOf(':');
					servers.add(new String[] {server.substring(0, colon), server.substring(colon + 1), "https"});
				}
				return frame(table(new String[] {"IP", "Port", "Protocol"}, servers), false);
			default:
				break;
		}
		return frame(table(new String[] {"Command", "ACK"}, one(command, "UnknownCommand")), encrypted);
	}

	/** The answer to HMGetServerList, in VCM-login mode (VCMUserAuth) or DVR-group mode (DVRUserAuth). */
	private byte[] serverList(Map<String, String> req, boolean encrypted) throws IOException {
		String command = req.get("Command");
		String[] failed = {command, LOGIN_FAILED};
		String text;
		if (req.containsKey("VCMUserAuth")) {
			String[] user = vcmUser(req.get("VCMUsername"), req.get("VCMPassword"));
			if (user == null) {
				return frame(table(new String[] {"Command", "ACK"}, one(failed)), encrypted);
			}
			List<String[]> dvrs = new ArrayList<>();
			for (String group : user[3].split(",")) {
				dvrs.addAll(_dvrs.getOrDefault(group, List.of()));
			}
			text = table(new String[] {"Command", "ACK", "XML"}, one(command, "OK", DvrXml.write(dvrs)));
		} else {
			String group = req.get("DVRGroup");
			if (!groupsOf(req.get("DVRUsername"), req.get("DVRPassword")).contains(group)) {
				return frame(table(new String[] {"Command", "ACK"}, one(failed)), encrypted);
			}
			String[] columns = new String[DVR_COLUMNS.length + 2];
			columns[0] = "Command";
			columns[1] = "ACK";
			System.arraycopy(DVR_COLUMNS, 0, columns, 2, DVR_COLUMNS.length);
			List<String[]> rows = new ArrayList<>();
			for (String[] dvr : _dvrs.getOrDefault(group, List.of())) {
				String[] row = new String[columns.length];
				row[0] = command;
				row[1] = "OK";
				System.arraycopy(dvr, 0, row, 2, dvr.length);
				rows.add(row);
			}
			if (rows.isEmpty()) {
				// VCMSocket reads Command and ACK from the first row; a row without a DVR ends its list
				String[] row = new String[columns.length];
				Arrays.fill(row, "");
				row[0] = command;
				row[1] = "OK";
				rows.add(row);
			}
			text = table(columns, rows);
		}
		if (text.getBytes(StandardCharsets.UTF_8).length <= _compressAbove) {
			return frame(text, encrypted);
		}
		// long list: a CompressedRequest row, then the zlib bytes of the (encrypted) table, unframed
		byte[] inner = (encrypted ? VCMCryptionBridge.encrypt(text) : text).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			z.write(inner);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(frame(table(new String[] {"Command", "CompressedLength", "UncompressedLength"},
				one("CompressedRequest", Integer.toString(zipped.size()), Integer.toString(inner.length))), encrypted));
		zipped.writeTo(out);
		return out.toByteArray();
	}

	/**
	 * {DVR user, DVR password} behind a VCM account: the DVR account of a VCM user, or a DVR
	 * group's account itself; null for an unknown account.
	 */
	public String[] dvrAccount(String name, String password) {
		String[] user = vcmUser(name, password);
		if (user != null) {
			return new String[] {user[1], user[2]};
		}
		return groupsOf(name, password).isEmpty() ? null : new String[] {name, password};
	}

	/** {password, DVR user, DVR password, groups} of the VCM user, or null when the login fails. */
	private String[] vcmUser(String name, String password) {
		String[] user = _users.get(name);
		return user != null && user[0].equals(password) ? user : null;
	}

	/** The DVR groups whose DVR account is name/password. */
	private List<String> groupsOf(String name, String password) {
		List<String> groups = new ArrayList<>();
		for (Map.Entry<String, String[]> g : _groups.entrySet()) {
			if (g.getValue()[0].equals(name) && g.getValue()[1].equals(password)) {
				groups.add(g.getKey());
			}
		}
		return groups;
	}

	private static List<String[]> one(String... row) {
		List<String[]> rows = new ArrayList<>();
		rows.add(row);
		return rows;
	}

	static String table(String[] columns, List<String[]> rows) {
		StringBuilder sb = new StringBuilder();
		appendRow(sb, columns);
		for (String[] row : rows) {
			appendRow(sb, row);
		}
		return sb.toString();
	}

	private static void appendRow(StringBuilder sb, String[] values) {
		for (int i = 0; i < values.length; i++) {
			sb.append(values[i]).append(i == values.length - 1 ? ROW : COL);
		}
	}

	/** Rows after the header row, column name → value. */
	static List<Map<String, String>> parse(String text) {
		List<Map<String, String>> rows = new ArrayList<>();
		List<String> columns = null;
		for (String line : text.split(String.valueOf(ROW))) {
			String[] values = line.split(String.valueOf(COL), -1);
			if (columns == null) {
				columns = List.of(values);
				continue;
			}
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < values.length && i < columns.size(); i++) {
				row.put(columns.get(i), values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/** "[[%010d]]" + body; the length counts the body's bytes. */
	static byte[] frame(String text, boolean encrypted) {
		byte[] body = (encrypted ? VCMCryptionBridge.encrypt(text) : text).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(String.format("[[%010d]]", body.length).getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(body);
		return out.toByteArray();
	}
}
