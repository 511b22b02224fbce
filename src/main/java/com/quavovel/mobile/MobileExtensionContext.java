/*
 * Tracks gamepad input for an AIR application and exposes it through named FREFunctions.
 * SubscribeToEvents resets the shared device map, hooks key and generic-motion listeners on the
 * focused view, and starts a listener that sends DEVICE_ADDED and DEVICE_REMOVED status events.
 * The view listeners write each event into a per-device AndroidGameInputDevice, which they create
 * on the device's first input. The caller then reads state one control at a time with
 * GetDigitalState and GetAnalogState. It can also register a control layout with
 * AddDeviceStateArray and have TickDevice pack every listed control into a byte array. Functions
 * that touch sDevices rely on SubscribeToEvents having run first, since only it creates the map.
 */
package com.quavovel.mobile;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MobileExtensionContext extends FREContext {
	/**
	 * Native method supplied by the jniutils library; LoadJNIUtils loads that library before
	 * calling it.
	 */
	public native static void SetActivity(Activity theActivity);
	
	/**
	 * Device state keyed by Android device id and shared by every context instance; it is replaced
	 * with an empty map each time SubscribeToEvents runs.
	 */
	private static Map<Integer, AndroidGameInputDevice> sDevices;

	/** The connect/disconnect listener registered by SubscribeToEvents, unregistered again by the next call or dispose. */
	private ConnectDisconnectListener mConnectListener;
	
	/**
	 * Status event codes sent by ConnectDisconnectListener, with the device id in decimal as the
	 * event level.
	 */
	public static final String DEVICE_ADDED_CODE = "DEVICE_ADDED";
	public static final String DEVICE_REMOVED_CODE = "DEVICE_REMOVED";

	/**
	 * Latest input for one device, written by the view listeners and read by the state functions
	 * and TickDevice.
	 */
	public class AndroidGameInputDevice {
		
		/**
		 * Map axis ids to the last raw axis value, and key codes to 1.0 while pressed or 0.0 after
		 * any other key action.
		 */
		public Map<Integer, Float> mAxes;
		public Map<Integer, Float> mButtons;
		/**
		 * Layout set by AddDeviceStateArray: entry i decides what TickDevice writes into byte i.
		 */
		public ControlInfo[] outputInfo;
		public FREByteArray byteArrayReference;
		
		public int id;
		
		public AndroidGameInputDevice( int id )
		{
			this.mAxes = new HashMap<Integer, Float>();
			this.mButtons = new HashMap<Integer, Float>();
			this.id = id;
		}
		public String toString()
		{
			return "\n-----\nID: " + this.id +
				"\nmAxes: " + this.mAxes.toString() +
				"\nmButtons: " + this.mButtons.toString() +
				"\n-----\n"
				;
		}
	}
	/**
	 * One slot of a layout: the flag picks mAxes or mButtons, and index is the axis id or key code
	 * looked up there.
	 */
	public class ControlInfo
	{
		boolean axis;
		int index;
		public ControlInfo( boolean isAxis, int index )
		{
			axis = isAxis;
			this.index = index;
		}
	}


	/**
	 * Registers itself on construction and then reports each gamepad, including those already
	 * connected, to the AIR side as status events.
	 */
	public class ConnectDisconnectListener implements InputManager.InputDeviceListener {

		InputManager mInputManager;
		FREContext mHandle;
		public ConnectDisconnectListener( Context context, FREContext handle ) {
			mInputManager = (InputManager) context.getSystemService( Context.INPUT_SERVICE );
			mInputManager.registerInputDeviceListener( this, null );
			mHandle = handle;
		
			// Check to see which devices are already connected.
			final int[] deviceIds = mInputManager.getInputDeviceIds();
			// Replays devices present before registration through the same filter, so the caller
			// gets DEVICE_ADDED for each gamepad already attached.
			for( int deviceId : deviceIds )
				onInputDeviceAdded( deviceId );
		}
	
		@Override
		public void onInputDeviceAdded( final int deviceId ) {
			if ( deviceId < 0 )
				return;
		
			InputDevice inputDevice = mInputManager.getInputDevice( deviceId );
			if ( inputDevice == null )
				return;
		
			int sources = inputDevice.getSources();
			// All SOURCE_GAMEPAD bits must be set; devices without them, such as plain keyboards,
			// produce no added event.
			if ( ( sources & InputDevice.SOURCE_GAMEPAD ) != InputDevice.SOURCE_GAMEPAD )
				return;

			try {
				mHandle.dispatchStatusEventAsync( DEVICE_ADDED_CODE, Integer.toString( deviceId )  );
			} catch (Throwable e) {
				Log.i( "MobileExtensionCtxt", "onInputDeviceAdded EXCEPTION THROWN: " + e);
			}
		}	

		@Override
		public void onInputDeviceChanged(int deviceId) {
		}

		@Override
		public void onInputDeviceRemoved(int deviceId) {
			// This drops the device's state and outputInfo, even when the event cannot be
			// dispatched. A later input event from the same id creates an empty entry again.
			sDevices.remove( deviceId );
			try {
				mHandle.dispatchStatusEventAsync( DEVICE_REMOVED_CODE, Integer.toString( deviceId ) );
			} catch ( Throwable e ) {
				Log.i( "MobileExtensionCtxt", "onInputDeviceRemoved EXCEPTION THROWN: " + e);
			}
		}
	}


	public class MoveTaskToBackFunction implements FREFunction
	{
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			Activity activity = context.getActivity();
			// Passing true moves the whole task to the back even when this activity is not the
			// task's root.
			activity.moveTaskToBack(true);
			return null;
		}
	}
	
	public class LoadJNIUtils implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			Log.i("MobileExtensionCtxt", "Loading jniutils");
			try {
				// The library must be loaded before SetActivity, its native method, can be called;
				// any failure is logged and the function still returns null.
				System.loadLibrary( "jniutils" );
				SetActivity( context.getActivity() );
				
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Exception on LoadJNIUtils: " + e.toString() ); }
			return null;
		}
	}

	public class TickDevice implements FREFunction
	{
		public FREObject call(FREContext context, FREObject[] args) {
			try {
				int deviceID = args[0].getAsInt();
				// Unknown ids and devices without a layout leave the byte array untouched.
				if( MobileExtensionContext.sDevices.containsKey(deviceID) ) {
					AndroidGameInputDevice device = MobileExtensionContext.sDevices.get(deviceID);
					if( device.outputInfo == null ){ Log.i("MobileExtensionCtxt", "Output info not found on device"); return null; }
					// Runs before packing, so a Menu press held together with B is written as 0
					// and also stays cleared in mButtons.
					CleanButtons( device );

					FREByteArray byteArray = (FREByteArray) args[1];
					byteArray.acquire();
					ByteBuffer arr = byteArray.getBytes();

					// The array passed in must hold at least outputInfo.length bytes. Each value
					// is scaled by 100 and truncated to a signed byte: a button at 1.0 gives 100,
					// an axis at 0.5 gives 50, an axis at -1.0 gives -100, and controls never seen
					// give 0.
					for( int i = 0; i < device.outputInfo.length; i++ ) {
						ControlInfo info = device.outputInfo[i];
						if( info.axis ) {
							if( device.mAxes.containsKey( info.index ) ) {
								int newValue = (int)( 100.0f * device.mAxes.get(info.index) );
								arr.put( i, (byte) newValue );
							} else {
								arr.put( i, (byte) 0 );
							}
						} else {
							if( device.mButtons.containsKey( info.index ) ) {
								int newValue = (int)( 100.0f * device.mButtons.get(info.index) );
								arr.put( i, (byte) newValue );
							} else {
								arr.put( i, (byte) 0 );
							}
						}
					}
					byteArray.release();
				}
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Exception on TickDevice: " + e.toString() ); }
			return null;
		}		

		// Clears the Menu button while the B button is held at the same time.
		private void CleanButtons( AndroidGameInputDevice device ) {
			Map<Integer, Float> button = device.mButtons;
			// Both keys must have been recorded; since Back is stored as Menu, this also covers
			// Back pressed together with B.
			if( button.containsKey( KeyEvent.KEYCODE_MENU ) && button.containsKey( KeyEvent.KEYCODE_BUTTON_B ) ) {
				if( button.get( KeyEvent.KEYCODE_MENU ) > 0.0f && button.get( KeyEvent.KEYCODE_BUTTON_B ) > 0.0f ) {
					button.put( KeyEvent.KEYCODE_MENU, 0.0f );
				}
			}
		}
	}	
	
	public class AddDeviceStateArray implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {

			try {
				int deviceID = args[0].getAsInt();
				FREArray types = (FREArray) args[1];
				FREArray controls = (FREArray) args[2];

				// Creates the device entry if no input has arrived yet, so a layout can be
				// registered before the first event.
				if( !MobileExtensionContext.sDevices.containsKey(deviceID) ) {
					MobileExtensionContext.sDevices.put(deviceID, new AndroidGameInputDevice(deviceID) );
				}
				AndroidGameInputDevice device = MobileExtensionContext.sDevices.get(deviceID);
				
				int arrayLength = (int) types.getLength();

				// A fresh array replaces any earlier one on each call, and its length equals the
				// number of layout entries.
				device.byteArrayReference = FREByteArray.newByteArray();
				device.byteArrayReference.setProperty( "length", FREObject.newObject( arrayLength ) );

				device.byteArrayReference.acquire();
				device.byteArrayReference.release();

				// types and controls are read as parallel arrays: types[i] says axis or button and
				// controls[i] gives its id, so controls must be at least as long as types.
				ControlInfo[] infos = new ControlInfo[ arrayLength ];
				for( int i = 0; i < arrayLength; i++ ) {
					infos[i] = new ControlInfo( types.getObjectAt( i ).getAsBool(), controls.getObjectAt( i ).getAsInt() );
				}
				device.outputInfo = infos;
				// Returns the sized array; on any failure the exception is logged and null is
				// returned instead.
				return device.byteArrayReference;				
				
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Exception on AddDeviceStateArray: " + e.toString() ); }
			return null;			
		}
	}

	public class GetDigitalState implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {
			try {
				int deviceID = args[0].getAsInt();
				int key = args[1].getAsInt();
				
				// Keys never recorded for the device read as 0.0.
				return FREObject.newObject( sDevices.get(deviceID).mButtons.containsKey( key ) ?
						sDevices.get(deviceID).mButtons.get(key).floatValue() : 0.0f);
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Threw error on GetDigitalState" + e + " Button : " + args[1].toString() ); }
			return null;
		}
	}
	
	public class MobileExtensionLog implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {
			try {
				Log.i("MobileExtensionCtxt", args[0].getAsString() );
			} catch ( Error | FRETypeMismatchException | FREInvalidObjectException | FREWrongThreadException e ) {
				Log.i("MobileExtensionCtxt", "error trying to devtrace: " + e.toString() );
			}
			return null;
		}
	}

	public class GetAnalogState implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {

			try {
				int deviceID = args[0].getAsInt();
				int axis = args[1].getAsInt();

				// Reads the last stored value for the axis id; every axis below AXIS_GENERIC_16 is
				// stored once any motion event arrives for the device.
				return FREObject.newObject( sDevices.get( deviceID ).mAxes.get( axis ).floatValue() );
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Threw error on GetAnalogState" + e ); }
			return null;
		}
	}
	
	public class GetInputDeviceInfo implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {

			try {
				int deviceID = args[0].getAsInt();

				// Looks the device up through the static InputDevice API and returns its
				// description followed by its key character map, or null on any failure.
				InputDevice device = InputDevice.getDevice( deviceID );
				KeyCharacterMap kcm = device.getKeyCharacterMap();
				
				return FREObject.newObject( device.toString() + "\n" + kcm.toString() );
			} catch ( Throwable e ) { return null; }
		}
	}	

	public class GetDeviceName implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {
		
			try {
				InputManager inputManager = (InputManager) getActivity().getBaseContext().getSystemService( Context.INPUT_SERVICE );
				int deviceID = args[0].getAsInt();
				InputDevice device = inputManager.getInputDevice( deviceID );
				
				// An id with no current device gives the text Device Not Found instead of null.
				return FREObject.newObject( device != null ? device.getName() : "Device Not Found" );
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Error on GetDeviceName: " + e ); }
			return null;
		}
	}
	
	public class SubscribeToEvents implements FREFunction {
		public FREObject call(FREContext context, FREObject[] args) {

			// Resetting here drops all recorded state and layouts from earlier calls.
			sDevices = new HashMap<Integer, AndroidGameInputDevice>();
			try {
				// Both view listeners attach to whichever view has focus at call time.
				getActivity().getCurrentFocus().setOnKeyListener( new View.OnKeyListener() {
					@Override
					public boolean onKey( View view, int keyCode, KeyEvent event )
					{
						return UpdateDeviceStateKey( keyCode, event );
					}
				});
			
				getActivity().getCurrentFocus().setOnGenericMotionListener( new View.OnGenericMotionListener() {
					@Override
					public boolean onGenericMotion( View view, MotionEvent event )
					{
						UpdateDeviceStateAxis( event );
						// Every generic motion event is reported as handled.
						return true;
					}
				});
			
				// Unregisters the previous listener so that repeated calls keep only one
				// registered.
				if ( mConnectListener != null )
					mConnectListener.mInputManager.unregisterInputDeviceListener( mConnectListener );
				// The FREContext passed to the function, not this object, becomes the target of
				// status events.
				mConnectListener = new ConnectDisconnectListener( getActivity().getBaseContext(), context );
				
			} catch ( Throwable e ) { Log.i("MobileExtensionCtxt", "Threw error on SubscribeToEvents: " + e.getMessage() ); }
			
			return null;
		}
	}
	
	public boolean UpdateDeviceStateKey( int keyCode, KeyEvent event ) {
	
		int deviceID = event.getDeviceId();
		if( !sDevices.containsKey( deviceID ) ) {
			sDevices.put( deviceID, new AndroidGameInputDevice( deviceID ) );
		}
		
		AndroidGameInputDevice device = sDevices.get( deviceID );
		switch( keyCode ) {
			// Back is stored under the Menu key code, so callers read Back presses through
			// KEYCODE_MENU.
			case KeyEvent.KEYCODE_BACK:
				keyCode = KeyEvent.KEYCODE_MENU;
				break;
		}
		// ACTION_DOWN stores 1.0; key up and any other action store 0.0.
		device.mButtons.put( keyCode, event.getAction() == KeyEvent.ACTION_DOWN ? 1.0f : 0.0f );
		
		// The source is compared for equality, so only events whose source is exactly
		// SOURCE_KEYBOARD are passed on and all others are consumed.
		return event.getSource() != InputDevice.SOURCE_KEYBOARD; // Keyboard key events are not consumed.
	}
	
	

	public void UpdateDeviceStateAxis( MotionEvent event ) {
	
		int deviceID = event.getDeviceId();

		if ( !sDevices.containsKey( deviceID ) ) {
			sDevices.put( deviceID, new AndroidGameInputDevice( deviceID ) );
	    }

		AndroidGameInputDevice device = sDevices.get(deviceID);
		
		// Stores every axis id from 0 up to but not including AXIS_GENERIC_16, overwriting the
		// previous values, including axes the event does not carry.
		for( int i = 0; i < MotionEvent.AXIS_GENERIC_16; i++ ) {
			device.mAxes.put( i, event.getAxisValue( i ) );
		}		
	}
		
	/**
	 * Names under which the AIR side calls each function; each call builds new function objects.
	 */
	@Override
	public Map<String, FREFunction> getFunctions() {
		
		Map<String, FREFunction> mapping = new HashMap<String, FREFunction>();
		mapping.put( "MobileExtension_MoveTaskToBack", new MoveTaskToBackFunction() );
		mapping.put( "MobileExtension_SubscribeToEvents", new SubscribeToEvents() );
		mapping.put( "MobileExtension_GetDeviceName", new GetDeviceName() );
		mapping.put( "MobileExtension_GetInputDeviceInfo", new GetInputDeviceInfo() );
		mapping.put( "MobileExtension_GetAnalogState", new GetAnalogState() );
		mapping.put( "MobileExtension_GetDigitalState", new GetDigitalState() );
	
		mapping.put( "MobileExtension_AddDeviceStateArray", new AddDeviceStateArray() );
		mapping.put( "MobileExtension_TickDevice", new TickDevice() );
		mapping.put( "MobileExtension_LoadJNIUtils", new LoadJNIUtils() );
		
		mapping.put( "MobileExtension_Log", new MobileExtensionLog() );
		
		return mapping;
	}

	@Override
	public void dispose() {
		if ( mConnectListener != null )
			mConnectListener.mInputManager.unregisterInputDeviceListener( mConnectListener );
	}
}
