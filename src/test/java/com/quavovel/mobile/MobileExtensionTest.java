/*
 * Robolectric tests that load the game-controller extension, call its functions under the
 * MobileExtension_ prefix, and feed it input as Android would: key and motion events dispatched to
 * the focused view, and device connections reported to the framework's input manager. They check
 * stored button and axis values, the byte arrays TickDevice fills, the DEVICE_ADDED and
 * DEVICE_REMOVED status events, and log lines. Every key and motion event comes from device id
 * PAD, and the connected list holds the ids the next device report announces.
 */
package com.quavovel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives the game-controller extension as AIR does: by function name, on a Robolectric Activity. */
@RunWith(RobolectricTestRunner.class)
public class MobileExtensionTest {
	/**
	 * Device id given to every key and motion event below and to the gamepad the connection tests
	 * add.
	 */
	private static final int PAD = 7;
	/**
	 * Id of a keyboard-only device, used to show that devices without gamepad sources raise no
	 * events.
	 */
	private static final int KEYBOARD = 3;

	private Activity activity;
	private View focused;
	private MobileExtension extension;
	private FREContext context;
	/**
	 * Ids currently connected, in connection order; reportDevices announces exactly these.
	 */
	private final List<Integer> connected = new ArrayList<>();

	/**
	 * The view is made the activity's current focus before loading, because SubscribeToEvents
	 * listens on the focused view and the key and motion helpers dispatch to it.
	 */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		focused = new View(activity);
		activity.setContentView(focused);
		shadowOf(activity).setCurrentFocus(focused);
		extension = new MobileExtension();
		extension.initialize();
		context = extension.createContext(null);
		context.setActivity(activity);
	}

	private FREObject call(String name, FREObject... args) {
		// AIR names every function with the MobileExtension_ prefix; an unknown name gives a null
		// lookup and a NullPointerException.
		return context.getFunctions().get("MobileExtension_" + name).call(context, args);
	}

	private static FREObject num(int value) throws Exception {
		return FREObject.newObject(value);
	}

	private static InputDevice device(int id, String name, int sources) {
		// Every test device gets the virtual-keyboard key map whatever its sources.
		return new InputDevice.Builder().setId(id).setName(name).setSources(sources)
				.setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build();
	}

	/**
	 * A gamepad here reports both gamepad and joystick sources; a joystick-only device doesn't
	 * count, as deviceWithoutGamepadSourcesRaisesNoDeviceAdded checks.
	 */
	private static int gamepadSources() {
		return InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
	}

	/** Does the input service's part: tells the app the ids (and generations) of its devices. */
	private void reportDevices() {
		// The framework's list pairs each id with a generation, left at 0 here: connected ids 3
		// and 7 give {3, 0, 7, 0}.
		int[] idsAndGenerations = new int[connected.size() * 2];
		for (int i = 0; i < connected.size(); i++) {
			idsAndGenerations[2 * i] = connected.get(i);
		}
		// onInputDevicesChanged is a hidden method, so it is reached by reflection with the array
		// passed as an int[] parameter.
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
				ClassParameter.from(int[].class, idsAndGenerations));
	}

	private void connect(InputDevice device) {
		InputManager inputManager = activity.getSystemService(InputManager.class);
		inputManager.getInputDeviceIds(); // the app's first look at its devices
		connected.add(device.getId());
		reportDevices();
		shadowOf(inputManager).addInputDevice(device);
		// Idling the main looper runs the device-change callbacks queued there, so listeners have
		// seen the change before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void disconnect(int id) {
		// Removes by value through Integer.valueOf, since remove(int) would treat the id as an
		// index.
		connected.remove(Integer.valueOf(id));
		reportDevices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean key(int action, int keyCode, int source) {
		// Arguments are down time, event time, action, key code, repeat count, meta state, device
		// id, scan code, flags and source; the device is PAD even for keyboard sources. Returns
		// whether the view's listeners consumed the event.
		return focused.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, PAD, 0, 0, source));
	}

	private void move(float x, float y) {
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, x);
		coords.setAxisValue(MotionEvent.AXIS_Y, y);
		// One pointer, an ACTION_MOVE from device PAD with joystick source, carrying only X and Y;
		// other axes stay 0.
		focused.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
				0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0));
	}

	private List<String> events() {
		List<String> events = new ArrayList<>();
		// Each status event is compared through its toString, such as DEVICE_ADDED 7 for the pad.
		for (FREContext.StatusEvent event : context.getStatusEvents()) {
			events.add(event.toString());
		}
		return events;
	}

	private boolean logged(String message) {
		// Matches on the start of the message under the context's log tag, so a message followed
		// by more text still counts.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileExtensionCtxt")) {
			if (item.msg.startsWith(message)) {
				return true;
			}
		}
		return false;
	}

	private byte[] stateArray(FREArray types, FREArray controls) throws Exception {
		// Asks for the array, has TickDevice fill it from the stored state, then copies the bytes
		// while acquired, because the buffer is only to be read between acquire and release.
		FREByteArray state = (FREByteArray) call("AddDeviceStateArray", num(PAD), types, controls);
		call("TickDevice", num(PAD), state);
		state.acquire();
		byte[] bytes = state.getBytes().array().clone();
		state.release();
		return bytes;
	}

	@Test
	public void lifecycleCreatesTheContextWithItsFunctions() {
		assertTrue(context instanceof MobileExtensionContext);
		Set<String> names = new HashSet<>();
		// The map's keys must be exactly these ten names, no more and no fewer.
		for (String name : new String[] { "MoveTaskToBack", "SubscribeToEvents", "GetDeviceName", "GetInputDeviceInfo",
				"GetAnalogState", "GetDigitalState", "AddDeviceStateArray", "TickDevice", "LoadJNIUtils", "Log" }) {
			names.add("MobileExtension_" + name);
		}
		assertEquals(names, context.getFunctions().keySet());
		context.dispose();
		extension.dispose();
	}

	@Test
	public void subscribeReplaysConnectedGamepadsAndListensOnTheFocusedView() throws Exception {
		// The pad connects before subscribing, and SubscribeToEvents still reports it as added.
		connect(device(PAD, "Pad", gamepadSources()));
		call("SubscribeToEvents");
		assertEquals(List.of("DEVICE_ADDED " + PAD), events());
		// The button press is consumed and recorded against PAD.
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
		assertEquals(1.0, call("GetDigitalState", num(PAD), num(KeyEvent.KEYCODE_BUTTON_A)).getAsDouble(), 0);
	}

	@Test
	public void keyInputStoresButtonStateAndLeavesKeyboardEventsUnconsumed() throws Exception {
		call("SubscribeToEvents");
		FREObject buttonA = num(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
		assertEquals(1.0, call("GetDigitalState", num(PAD), buttonA).getAsDouble(), 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
		assertEquals(0.0, call("GetDigitalState", num(PAD), buttonA).getAsDouble(), 0);
		// A keyboard-source key is not consumed, yet its state is still stored under the device
		// id, so Q reads 1.0 on PAD.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, InputDevice.SOURCE_KEYBOARD));
		assertEquals(1.0, call("GetDigitalState", num(PAD), num(KeyEvent.KEYCODE_Q)).getAsDouble(), 0);
		// A button never pressed on a known device reads 0.0, not null.
		assertEquals(0.0, call("GetDigitalState", num(PAD), num(KeyEvent.KEYCODE_BUTTON_X)).getAsDouble(), 0);
	}

	@Test
	public void genericMotionStoresAxisState() throws Exception {
		call("SubscribeToEvents");
		move(0.5f, -0.25f);
		// Axis values come back unscaled, within 1e-6.
		assertEquals(0.5, call("GetAnalogState", num(PAD), num(MotionEvent.AXIS_X)).getAsDouble(), 1e-6);
		assertEquals(-0.25, call("GetAnalogState", num(PAD), num(MotionEvent.AXIS_Y)).getAsDouble(), 1e-6);
	}

	@Test
	public void gamepadConnectAndRemoveRaiseEventsAndRemovalDropsState() throws Exception {
		call("SubscribeToEvents");
		// The keyboard connects without any event; only the pad's add and remove appear, in that
		// order.
		connect(device(KEYBOARD, "Keys", InputDevice.SOURCE_KEYBOARD));
		connect(device(PAD, "Pad", gamepadSources()));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
		disconnect(PAD);
		assertEquals(List.of("DEVICE_ADDED " + PAD, "DEVICE_REMOVED " + PAD), events());
		// After removal the device's stored state is gone, so the query answers null instead of a
		// number.
		assertNull(call("GetDigitalState", num(PAD), num(KeyEvent.KEYCODE_BUTTON_A)));
	}

	@Test
	public void addDeviceStateArrayGivesOneByteAControl() throws Exception {
		call("SubscribeToEvents");
		// Types mark each control by position as an axis (true) or a button (false), matching the
		// controls array.
		FREByteArray state = (FREByteArray) call("AddDeviceStateArray", num(PAD),
				new FREArray(FREObject.newObject(true), FREObject.newObject(false), FREObject.newObject(false)),
				new FREArray(num(MotionEvent.AXIS_X), num(KeyEvent.KEYCODE_BUTTON_A), num(KeyEvent.KEYCODE_BUTTON_B)));
		state.acquire();
		// Three controls give a buffer of three bytes.
		assertEquals(3, state.getBytes().capacity());
		state.release();
	}

	@Test
	public void tickDeviceFillsTheStateArray() throws Exception {
		call("SubscribeToEvents");
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
		move(0.5f, -1.0f);
		byte[] bytes = stateArray(
				new FREArray(FREObject.newObject(true), FREObject.newObject(true), FREObject.newObject(false), FREObject.newObject(false)),
				new FREArray(num(MotionEvent.AXIS_X), num(MotionEvent.AXIS_Y), num(KeyEvent.KEYCODE_BUTTON_A), num(KeyEvent.KEYCODE_BUTTON_B)));
		// Each value is scaled by 100 into one signed byte: X at 0.5 gives 50, Y at -1.0 gives
		// -100, pressed A gives 100 and released B gives 0.
		assertArrayEquals(new byte[] { 50, -100, 100, 0 }, bytes);
	}

	@Test
	public void rulesOfButtonsAndAxes() throws Exception {
		call("SubscribeToEvents");
		FREArray controls = new FREArray(num(KeyEvent.KEYCODE_MENU), num(KeyEvent.KEYCODE_BUTTON_B));
		FREArray buttons = new FREArray(FREObject.newObject(false), FREObject.newObject(false));
		// Back is stored as Menu.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_GAMEPAD);
		// Back is read back under KEYCODE_MENU.
		assertEquals(1.0, call("GetDigitalState", num(PAD), num(KeyEvent.KEYCODE_MENU)).getAsDouble(), 0);
		assertArrayEquals(new byte[] { 100, 0 }, stateArray(buttons, controls));
		// Menu is cleared while B is held.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD);
		// With B held, Menu's byte drops from 100 to 0 while B's becomes 100.
		assertArrayEquals(new byte[] { 0, 100 }, stateArray(buttons, controls));
		// An axis never recorded answers null.
		assertNull(call("GetAnalogState", num(PAD), num(MotionEvent.AXIS_X)));
	}

	@Test
	public void deviceWithoutGamepadSourcesRaisesNoDeviceAdded() throws Exception {
		connect(device(KEYBOARD, "Keys", InputDevice.SOURCE_KEYBOARD));
		// A device with only a joystick source doesn't count as a gamepad, so neither connection
		// made before subscribing is replayed.
		connect(device(PAD, "Stick", InputDevice.SOURCE_JOYSTICK));
		call("SubscribeToEvents");
		assertEquals(List.of(), events());
	}

	@Test
	public void getDeviceNameAnswersTheNameOrDeviceNotFound() throws Exception {
		connect(device(PAD, "Pad One", gamepadSources()));
		assertEquals("Pad One", call("GetDeviceName", num(PAD)).getAsString());
		// An id with no device, 99 here, answers the fixed text Device Not Found.
		assertEquals("Device Not Found", call("GetDeviceName", num(99)).getAsString());
	}

	@Test
	public void getInputDeviceInfoDescribesTheDevice() throws Exception {
		connect(device(PAD, "Pad One", gamepadSources()));
		// Only the presence of the name is checked, not the rest of the description.
		assertTrue(call("GetInputDeviceInfo", num(PAD)).getAsString().contains("Pad One"));
	}

	@Test
	public void moveTaskToBackMovesTheTask() {
		call("MoveTaskToBack");
		// Robolectric's shadow records whether the task was moved to the back.
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void loadJNIUtilsLoadsTheLibraryAndHandsOverTheActivity() {
		call("LoadJNIUtils");
		// Success is judged from the log alone: the loading line must appear and no exception
		// line.
		assertTrue(logged("Loading jniutils"));
		assertFalse(logged("Exception on LoadJNIUtils"));
	}

	@Test
	public void logWritesTheMessageOrTheError() throws Exception {
		call("Log", FREObject.newObject("hello from AS3"));
		assertTrue(logged("hello from AS3"));
		// A number instead of a string makes the function log its error line in place of the
		// message.
		call("Log", num(1));
		assertTrue(logged("error trying to devtrace"));
	}
}
