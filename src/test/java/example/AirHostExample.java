/*
 * Runs both extensions end to end as AIR would and prints every function's answer and every status
 * event, as a walkthrough rather than a check. The controller part adds a pad, subscribes, presses
 * button A, moves the stick, then reads the state back through a state array and the single-value
 * queries. The expansion-files part leaves the v flag false, so its calls show the answers given
 * before the key check passes. Each context is disposed after its events are printed, then both
 * extensions.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.elsarix.extension.expansionfiles.ExpansionFilesExtension;
import com.quavovel.mobile.MobileExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start: does AIR's part for both extensions under Robolectric, the Android host here, and
 * prints each answer and status event. It asserts nothing. Run it alone:
 * mvn -B test -Dtest=AirHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample {
	/**
	 * Device id of the pad; every key and motion event below is sent from it.
	 */
	private static final int PAD = 5;

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = new View(activity);
		activity.setContentView(view);
		// The view needs focus before SubscribeToEvents, which listens on the focused view.
		shadowOf(activity).setCurrentFocus(view);

		// A gamepad, connected through Robolectric's input manager.
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
				.setId(PAD).setName("Example Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());

		FREExtension mobile = new MobileExtension();
		FREContext controller = load(mobile, activity);
		call(controller, "MobileExtension_SubscribeToEvents");
		// Button A down from the pad, with gamepad source.
		view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD));
		MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
		// Only the X axis is set, to 0.75; with one pointer and device PAD the move reaches the
		// view as joystick input.
		stick.setAxisValue(MotionEvent.AXIS_X, 0.75f);
		view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() }, new MotionEvent.PointerCoords[] { stick },
				0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
		FREObject pad = FREObject.newObject(PAD);
		// Two controls by position: button A as a button (false) and AXIS_X as an axis (true); the
		// answer is the byte array TickDevice fills.
		FREObject state = call(controller, "MobileExtension_AddDeviceStateArray", pad,
				new FREArray(FREObject.newObject(false), FREObject.newObject(true)),
				new FREArray(FREObject.newObject(KeyEvent.KEYCODE_BUTTON_A), FREObject.newObject(MotionEvent.AXIS_X)));
		// By the scaling the tests check, 100 per unit, pressed A gives 100 and X at 0.75 gives
		// 75.
		call(controller, "MobileExtension_TickDevice", pad, state);
		System.out.println("  state array after TickDevice: " + state);
		call(controller, "MobileExtension_GetDigitalState", pad, FREObject.newObject(KeyEvent.KEYCODE_BUTTON_A));
		call(controller, "MobileExtension_GetAnalogState", pad, FREObject.newObject(MotionEvent.AXIS_X));
		call(controller, "MobileExtension_GetDeviceName", pad);

		FREExtension expansionFiles = new ExpansionFilesExtension();
		FREContext files = load(expansionFiles, activity);
		System.out.println("The application-key check stays in force, so authorisationStatus answers \"unknown\""
				+ " and mount and unzip answer false.");
		call(files, "isSupported");
		call(files, "authorisationStatus");
		FREObject obb = new FREObject();
		obb.setProperty("type", FREObject.newObject("main"));
		obb.setProperty("fileVersion", FREObject.newObject(1));
		obb.setProperty("fileSize", FREObject.newObject(0));
		// The second argument is null, as in the tests; with the flag false the answer is false
		// whatever the file.
		call(files, "mount", obb, null);
		// The archive is written inside the temporary folder and then unzipped into that same
		// folder, with overwrite true.
		File folder = Files.createTempDirectory("example").toFile();
		File zip = new File(folder, "data.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write("expansion data".getBytes());
		}
		// With the flag false unzip answers false.
		call(files, "unzip", FREObject.newObject(zip.getPath()), FREObject.newObject(folder.getPath()), FREObject.newObject(true));

		// Events are read only after all calls, so each context's list holds everything it
		// dispatched.
		for (FREContext context : new FREContext[] { controller, files }) {
			for (FREContext.StatusEvent event : context.getStatusEvents()) {
				System.out.println("status event: " + event);
			}
			context.dispose();
		}
		// Extensions are disposed after their contexts.
		mobile.dispose();
		expansionFiles.dispose();
	}

	/** As AIR loads an extension: initialize, createContext, and the context handed the Activity. */
	private static FREContext load(FREExtension extension, Activity activity) {
		// initialize comes before createContext, and the activity is set before any function is
		// called.
		extension.initialize();
		FREContext context = extension.createContext(null);
		context.setActivity(activity);
		return context;
	}

	private static FREObject call(FREContext context, String name, FREObject... args) {
		// Looks the function up by its full name and prints the answer through string
		// concatenation, so a null answer prints as null.
		FREObject answer = context.getFunctions().get(name).call(context, args);
		System.out.println(name + " -> " + answer);
		return answer;
	}
}
