/*
 * Runs each of the portal's three REST paths against a PortalStub: a RestClient subclass, the
 * static RestHelper, and the older service.RestClient. The paths are checked on a DELETE, file
 * download streams and a POST with non-Latin-1 text. setUp stores ANNA's credentials in the shared
 * preferences because the service clients read them from there. The other clients are given the
 * credentials directly.
 */
package com.zalnotec.android.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalnotec.android.client.Constants;
import com.zalnotec.android.client.PortalTestSupport;
import com.zalnotec.android.client.R;
import com.zalnotec.android.client.ZalnoTecApplication;
import com.zalnotec.android.portal.consumerdevices.ConsumerDeviceInfo;
import com.zalnotec.android.portal.consumerdevices.ConsumerDevicesClient;
import com.zalnotec.android.portal.consumerdevices.DeviceData;
import com.zalnotec.android.portal.consumerdevices.UserInfo;
import com.zalnotec.android.portal.helpers.GsonSerializer;
import com.zalnotec.android.portal.helpers.ISerializer;
import com.zalnotec.android.portal.helpers.RestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * The portal's REST clients (RestClient, RestHelper and the older service.RestClient) against the
 * portal stand-in: each verb, file streams and payload text.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest extends PortalTestSupport {
	/**
	 * Cyrillic text, outside Latin-1, which each registration round trip must return unchanged.
	 */
	private static final String NAME = "Аннин телефон";
	private Context context;
	private String url;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The consumer-devices root URL, which every request address below starts from.
		url = ZalnoTecApplication.getConsumerDevicesRootUrl();
		// The service clients read the signed-in user's credentials
		context.getSharedPreferences(Constants.USER_DEVICE_SETTINGS, 0).edit()
				.putString(Constants.USER_DEVICE_SETTINGS_USER_NAME, ANNA)
				.putString(Constants.USER_DEVICE_SETTINGS_PASSWORD, ANNA_PASSWORD).commit();
	}

	@Test
	public void deleteSendsTheRequest() throws Throwable {
		// The stand-in answers the authenticate address whatever the verb
		String authenticate = url + "/user/authenticate";
		// getSerializer is overridden to supply a GsonSerializer for this client.
		RestClient client = new RestClient(context) {
			@Override
			protected ISerializer getSerializer() {
				return new GsonSerializer();
			}
		};
		// Object.class is the request type and UserInfo the reply type; the stub's authenticate
		// answer carries ANNA as the email.
		assertEquals(ANNA, client.Delete(authenticate, ANNA, ANNA_PASSWORD, Object.class, UserInfo.class).getEmail());
		assertEquals(ANNA, RestHelper.Delete(authenticate, ANNA, ANNA_PASSWORD, Object.class, UserInfo.class).getEmail());
		assertEquals(ANNA, new com.zalnotec.android.service.RestClient(context) {
			@Override
			protected ISerializer getSerializer() {
				return new GsonSerializer();
			}

			@Override
			protected int getServiceUrlResourceId() {
				return R.string.url_service_consumer_devices;
			}

			// Exposes the protected Delete so the test can call it on the anonymous instance.
			UserInfo delete() throws Throwable {
				return Delete(authenticate, ANNA, ANNA_PASSWORD, Object.class, UserInfo.class);
			}
		}.delete().getEmail());
	}

	@Test
	public void streamsSendCredentialsOnOneLineAndGiveNoErrorPage() throws Throwable {
		// The stand-in's bytes of salt-wind.mp3 (file 1001) begin with its name
		assertEquals("salt-wind.mp3", firstLine(RestHelper.getStream(url + "/files/download/1001", ANNA, ANNA_PASSWORD)));
		// The service client's download of the same file, with null as its second argument.
		assertEquals("salt-wind.mp3", firstLine(new com.zalnotec.android.service.consumerdevices.ConsumerDevicesClient(context).download(1001L, null)));
		// Anna does not own file 9999: the portal refuses it, and no stream is given
		assertNull(new ConsumerDevicesClient(context, url, ANNA, ANNA_PASSWORD).download(9999L));
	}

	@Test
	public void payloadKeepsTextOutsideLatin1() throws Throwable {
		DeviceData data = new DeviceData();
		data.setDisplayName(NAME);
		// RestHelper, the consumer-devices client and the service client each post the name, and
		// each must get it back intact.
		assertEquals(NAME, RestHelper.Post(url + "/device/register", ANNA, ANNA_PASSWORD, data, ConsumerDeviceInfo.class).getDisplayName());
		assertEquals(NAME, new ConsumerDevicesClient(context, url, ANNA, ANNA_PASSWORD).registerDevice(data).getDisplayName());
		com.zalnotec.android.service.consumerdevices.DeviceData serviceData = new com.zalnotec.android.service.consumerdevices.DeviceData();
		serviceData.setDisplayName(NAME);
		assertEquals(NAME, new com.zalnotec.android.service.consumerdevices.ConsumerDevicesClient(context).registerDevice(serviceData).getDisplayName());
	}

	/**
	 * Reads the whole stream as UTF-8 and returns the text before the first newline; the stream is
	 * closed even if reading fails.
	 */
	private static String firstLine(InputStream stream) throws Exception {
		try {
			return new String(stream.readAllBytes(), "UTF-8").split("\n")[0];
		} finally {
			stream.close();
		}
	}
}
