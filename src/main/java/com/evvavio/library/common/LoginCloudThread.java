package com.evvavio.library.common;

import com.evvavio.library.structure.VigilDvr;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/**
 * Logs in to the cloud account service with an e-mail and password and posts on EventBus a
 * List<Vector<Object>>: per cloud of the account, [0] its name and [1] its List<VigilDvr>. A failed
 * login posts an empty list (EventBus cannot post null).
 * The service: POST {cloudUrl}/cloud/login, form body email=...&password=...; a 200 reply holds
 * lines "CLOUD\tname", each followed by its DVRs'
 * "DVR\tname\tip\tport\tvigilConnect(0|1)\talias\tserial\tuserName\tpassword".
 */
public class LoginCloudThread extends Thread {
	/** The cloud service's address (setting). */
	public static String cloudUrl = "http://cloud.example";

	private final String _email;
	private final String _password;

	public LoginCloudThread(String email, String password) {
		super("LoginCloudThread");
		_email = email;
		_password = password;
	}

	@Override
	public void run() {
		List<Vector<Object>> clouds = new ArrayList<Vector<Object>>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(cloudUrl + "/cloud/login").openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String form = "email=" + URLEncoder.encode(_email, "UTF-8") + "&password=" + URLEncoder.encode(_password, "UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				List<VigilDvr> dvrs = null;
				String line;
				while ((line = reader.readLine()) != null) {
					String[] f = line.split("\t", -1);
					if (f[0].equals("CLOUD")) {
						dvrs = new ArrayList<VigilDvr>();
						Vector<Object> cloud = new Vector<Object>();
						cloud.add(f[1]);
						cloud.add(dvrs);
						clouds.add(cloud);
					} else if (f[0].equals("DVR") && dvrs != null) {
						VigilDvr dvr = new VigilDvr();
						dvr.setDvrName(f[1]);
						dvr.setIP(f[2]);
						dvr.setPort(f[3]);
						dvr.setIsVigilConnect("1".equals(f[4]));
						dvr.setAlias(f[5]);
						dvr.setSerial(f[6]);
						dvr.setUserName(f[7]);
						dvr.setPassword(f[8]);
						dvr.setGuid(UUID.randomUUID().toString());
						dvr.setDvrIndex(dvrs.size());
						dvrs.add(dvr);
					}
				}
				reader.close();
			}
		} catch (Exception e) {
			clouds.clear();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		EventBus.getDefault().post(clouds);
	}
}
