package com.obmetra.webcamdrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obmetra.standin.CameraStandIn;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.PanDirection;
import com.obmetra.webcamdrivers.cameras.impl.CameraAxis;
import com.obmetra.webcamdrivers.cameras.impl.CameraFoscamFiSeries;
import com.obmetra.webcamdrivers.cameras.impl.CameraGenericUrlImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J13: drivers built through CameraFactory, as the app builds them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class J13CameraDriversTest {
	CameraStandIn _standIn;
	String _strRoot;
	Context _context;

	@Before
	public void setUp() throws Exception {
		_standIn = new CameraStandIn();
		_strRoot = "http://127.0.0.1:" + _standIn.start(0);
		_context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		_standIn.stop();
	}

	CameraInterface create(String strMakeModel, String strUrl) {
		return CameraFactory.getSingleton().createCamera(_context, strMakeModel, strUrl, "admin", "pw", "1");
	}

	@Test
	public void driversFetchFramesAndSendCommandsToTheCamera() {
		assertNotNull(create(CameraGenericUrlImage.CAMERA_MAKE_MODEL, _strRoot + "/image.jpg").getBitmap(640, 480, false));

		CameraInterface axis = create(CameraAxis.CAMERA_AXIS_IP_CAM, _strRoot);
		assertNotNull(axis.getBitmap(640, 480, true));
		assertTrue(axis.pan(PanDirection.Left));
		assertTrue(axis.gotoPreset(2));
		assertTrue(axis.setRelay(1, true));
		assertTrue(_standIn.getCommands().contains("/axis-cgi/com/ptz.cgi?move=left"));
		assertTrue(_standIn.getCommands().contains("/axis-cgi/com/ptz.cgi?gotoserverpresetno=2"));
		assertTrue(_standIn.getCommands().contains("/axis-cgi/io/output.cgi?action=1:/"));

		CameraInterface foscam = create(CameraFoscamFiSeries.CAMERA_FOSCAM_FI8918W, _strRoot);
		assertNotNull(foscam.getBitmap(640, 480, false));
		assertNotNull(foscam.getBitmap(640, 480, true));
		foscam.lostFocus();
		assertTrue(foscam.panKeyDown(PanDirection.Up));
		assertTrue(foscam.gotoPreset(1));
		assertTrue(_standIn.getCommands().contains("/decoder_control.cgi?command=0&user=admin&pwd=pw"));
	}

	@Test
	public void everyListedMakeModelCreatesACamera() {
		CameraFactory factory = CameraFactory.getSingleton();
		List<String> listFailed = new ArrayList<String>();
		int iCount = 0;
		for (boolean bWebCams : new boolean[] { false, true }) {
			for (String strMakeModel : factory.getCameraMakeModels(bWebCams)) {
				iCount++;
				if (create(strMakeModel, _strRoot) == null)
					listFailed.add(strMakeModel);
			}
		}
		assertTrue(iCount > 50);
		assertEquals("[]", listFailed.toString());
	}
}
