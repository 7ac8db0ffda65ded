package com.obmetra.ipcamviewer;

import static com.obmetra.ipcamviewer.UiSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** The ONVIF scan lists a device that answers the WS-Discovery probe on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ScanOnvifTest extends UiSteps {
	DatagramSocket _device;

	@After
	public void stop() {
		System.clearProperty("ipcamviewer.onvifProbeAddress");
		if (_device != null)
			_device.close();
	}

	@Test
	public void scanListsDevice() throws Exception {
		startDevice();

		final ScanOnvifActivity scan = Robolectric.buildActivity(ScanOnvifActivity.class).setup().get();
		click(scan, R.id.btnStart);
		final ListView lv = scan.getListView();
		waitFor(() -> lv.getCount() > 0, 10000);
		// The label joins the name scope, the hardware scope and the host of the probe reply.
		assertEquals("Yard DomeX (127.0.0.1)", lv.getItemAtPosition(0));

		lv.setItemChecked(0, true);
		click(scan, R.id.btnAdd);
		CameraRow row = (CameraRow)started(scan, EditCameraActivity.class).getExtras().get(EditCameraActivity.CAMERA_ROW_KEY);
		// The camera URL is built from the XAddrs host and port.
		assertTrue(row.url.startsWith("http://127.0.0.1:8999"));
	}

	@Test
	public void addAfterMoreOptionsStoresFoundCamera() throws Exception {
		int idOld = addCamera("Old", CameraGenericUrlImage.CAMERA_MAKE_MODEL, "http://127.0.0.1:8081/image.jpg", true);
		CamerasActivity list = Robolectric.buildActivity(CamerasActivity.class).setup().get();
		list.getListView().setItemChecked(0, true);
		click(list, R.id.btnEdit);
		EditCameraActivity edit = next(list, EditCameraActivity.class);
		click(edit, R.id.btnMore);
		click(next(edit, EditCameraMoreActivity.class), R.id.back);
		CameraListTest.save(edit);

		startDevice();
		final ScanOnvifActivity scan = Robolectric.buildActivity(ScanOnvifActivity.class).setup().get();
		click(scan, R.id.btnStart);
		waitFor(() -> scan.getListView().getCount() > 0, 10000);
		scan.getListView().setItemChecked(0, true);
		click(scan, R.id.btnAdd);
		Intent intent = started(scan, EditCameraActivity.class);
		CameraRow found = (CameraRow)intent.getExtras().get(EditCameraActivity.CAMERA_ROW_KEY);
		CameraListTest.save(Robolectric.buildActivity(EditCameraActivity.class, intent).setup().get());

		WebCamCamerasDb db = new WebCamCamerasDb(context());
		db.open();
		CameraRow saved = db.fetchRowByCameraName(found.name);
		db.close();
		// Type and URL are joined in one string, so a mismatch shows both in the failure.
		assertEquals(found.type + " " + found.url, saved.type + " " + saved.url);
		// The old camera keeps its name and URL after the new one is saved.
		assertEquals("Old http://127.0.0.1:8081/image.jpg", camera(idOld).name + " " + camera(idOld).url);
	}

	void startDevice() throws Exception {
		System.setProperty("ipcamviewer.onvifProbeAddress", "127.0.0.1");
		// Binding fails with an exception if another process already holds port 3702 on loopback.
		_device = new DatagramSocket(3702, InetAddress.getByName("127.0.0.1"));
		Thread device = new Thread(() -> {
			try {
				byte[] buf = new byte[8192];
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				// Waits for a single probe; the thread ends after one answer or none.
				_device.receive(probe);
				String strProbe = new String(probe.getData(), 0, probe.getLength(), "UTF-8");
				// A probe that does not ask for video transmitters gets no answer, and the scan
				// then finds nothing.
				if (!strProbe.contains("NetworkVideoTransmitter"))
					return;
				byte[] match = ("<?xml version=\"1.0\"?><s:Envelope><s:Body><d:ProbeMatches><d:ProbeMatch>"
						+ "<d:Scopes>onvif://www.onvif.org/name/Yard onvif://www.onvif.org/hardware/DomeX onvif://www.onvif.org/location/here</d:Scopes>"
						+ "<d:XAddrs>http://127.0.0.1:8999/onvif/device_service</d:XAddrs>"
						+ "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>").getBytes("UTF-8");
				// The match goes back to the address and port the probe came from.
				_device.send(new DatagramPacket(match, match.length, probe.getSocketAddress()));
			} catch (Exception e) {
				// socket closed
			}
		});
		// A daemon thread still blocked in receive does not keep the JVM alive.
		device.setDaemon(true);
		device.start();
	}
}
