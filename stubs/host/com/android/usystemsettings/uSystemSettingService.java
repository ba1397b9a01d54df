package com.android.usystemsettings;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uXmlCommand;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * Stand-in for the outside app "SystemSettings" (bound by the action
 * com.android.usystemsettings.uSystemSettingService): it speaks the uBridge protocol for its
 * targets network_controller and display_controller, keeps what `set` gives it and answers `get`
 * of a kept value; this box has no Wi-Fi, so `get value=aplist` lists no access points.
 */
public class uSystemSettingService extends Service implements Handler.Callback {
	/** The values kept by `set`, e.g. hdmi_resolution, ifname, type, ip. */
	public static final HashMap<String, String> values = new HashMap<String, String>();

	private uBridge bridge = new uBridge("SystemSettings");

	public uSystemSettingService() {
		bridge.SetCallBack(this);
		bridge.AddTargets("network_controller", "display_controller");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return bridge.GetBinder();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (uBridge.WHAT_COMMAND != msg.what && uBridge.WHAT_REQUEST != msg.what) return false;
		uXmlCommand cmd = new uXmlCommand(msg.getData().getString("data"));
		String answer = "true";
		NodeList nodes = cmd.GetChildren();
		if ("set".equals(cmd.cmd())) {
			synchronized (values) {
				for (int i = 0; null != nodes && i < nodes.getLength(); i++) {
					Node n = nodes.item(i);
					if (Node.ELEMENT_NODE == n.getNodeType()) values.put(n.getNodeName(), n.getTextContent());
				}
			}
		} else if ("get".equals(cmd.cmd())) {
			String name = cmd.GetNodeValue("value");
			synchronized (values) {
				answer = "aplist".equals(name) ? "{\"aplist\":[]}" : values.get(name);
			}
		} else {
			answer = "false";
		}
		if ("true".equals(cmd.GetAtt("request"))) bridge.ResponseData(cmd, "%s", answer);
		cmd.release();
		return true;
	}
}
