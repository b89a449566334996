/*
 * Supplies the C2DM registration settings to the C2DMReceiver base class: the URL to register at
 * and the form fields to POST there.
 */
package com.velbevan.mcalendarglb;

import android.content.Context;
import android.content.Intent;

import com.evvevia.util.C2DMReceiver;
import com.evvevia.util.Util;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushReceiver extends C2DMReceiver {
	@Override
	protected Intent getInternalIntent(Context context, String internal_link_id) {
		return null;
	}

	@Override
	protected String getC2DMRegisterUrl(Context context,
			String registration_id) {
		return "http://www.push-server.example/app/mcalendar/reg.html";
	}

	@Override
	protected ArrayList<NameValuePair> getC2DMRegisterPostData(Context context,
			String registration_id) {
		// Builds three fields: a fixed platform name, the device id from Util as the reference id,
		// and the push registration id.
		String deviceId = Util.getDeviceId(context);
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();

		data.add(new BasicNameValuePair("q_nm_device", "android"));
		data.add(new BasicNameValuePair("q_id_ref", deviceId));
		data.add(new BasicNameValuePair("q_id_device", registration_id));

		return data;
	}

}
