/*
 * Robolectric tests that load the expansion-files extension as AIR would and call its functions by
 * name, checking answers, files on disk and status events. Each test starts with a fresh activity
 * and context whose v flag is false; tests that need real work set it to true, and several first
 * check the answer with it still false. Unzip runs in the background, so those tests go through a
 * helper that polls until the task's status event lands, while OBB state changes are fed to the
 * OBB utilities directly.
 */
package com.elsarix.extension.expansionfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.elsarix.extension.expansionfiles.model.ExpansionFile;
import com.elsarix.extension.expansionfiles.obbutils.OBBUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Drives the expansion-files extension as AIR does, behind the application-key check. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesExtensionTest {
	/**
	 * A fresh temporary directory per test, deleted afterwards, holds the archives and destination
	 * folders.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private ExpansionFilesExtension extension;
	private ExpansionFilesContext context;

	/**
	 * The activity must be set on the context before any function runs, since the permission check
	 * asks it through the context.
	 */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		extension = new ExpansionFilesExtension();
		extension.initialize();
		context = (ExpansionFilesContext) extension.createContext(null);
		context.setActivity(activity);
	}

	/**
	 * Looks the function up in a freshly built map on every call; an unknown name gives a null
	 * lookup and a NullPointerException.
	 */
	private FREObject call(String name, FREObject... args) {
		return context.getFunctions().get(name).call(context, args);
	}

	/**
	 * Builds the expected path by hand instead of through ExpansionFile, so the naming test
	 * compares that class against an independent answer.
	 */
	private File obbPath(String type, int version) {
		String pkg = activity.getPackageName();
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/" + type + "." + version + "." + pkg + ".obb");
	}

	/**
	 * Arguments alternate entry name and UTF-8 content, so zip("a.txt", "alpha") holds one entry;
	 * an odd count throws ArrayIndexOutOfBoundsException at the last name.
	 */
	private File zip(String... namesAndContents) throws Exception {
		File zip = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	/** Calls unzip, then waits for the background task's status event. */
	private FREContext.StatusEvent unzip(File zip, File destination, boolean overwrite) throws Exception {
		// Counting first lets the wait below detect the one event this call adds, even when
		// earlier calls left events behind.
		int before = context.getStatusEvents().size();
		// The immediate answer only reports that the task started; it is true only with the flag
		// set, so every caller sets the flag before using this helper.
		assertTrue(call("unzip", FREObject.newObject(zip.getPath()), FREObject.newObject(destination.getPath()),
				FREObject.newObject(overwrite)).getAsBool());
		// Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper
		// each pass so that work the task posted there gets to run and dispatch.
		for (int i = 0; i < 500 && context.getStatusEvents().size() == before; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<FREContext.StatusEvent> events = context.getStatusEvents();
		// Exactly one new event is expected; a timeout leaves the count unchanged and fails here.
		assertEquals(before + 1, events.size());
		return events.get(before);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Whether this process still holds the file open (Linux lists its open files in /proc/self/fd). */
	private static boolean heldOpen(File file) throws Exception {
		// Each entry is a symbolic link to an open file that the canonical path resolves; on a
		// system without /proc, listFiles returns null and the loop throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asserted with the flag still false; it also checks that disposing the context and then the
	 * extension doesn't throw.
	 */
	@Test
	public void isSupportedAnswersTrue() throws Exception {
		assertTrue(call("isSupported").getAsBool());
		context.dispose();
		extension.dispose();
	}

	@Test
	public void authorisationStatusIsUnknownBehindTheKeyCheckThenFollowsThePermission() throws Exception {
		// Without the flag the answer is unknown whatever the permission; with it, the answer
		// follows READ_EXTERNAL_STORAGE, denied until Robolectric grants it.
		assertEquals("unknown", call("authorisationStatus").getAsString());
		context.v = true;
		assertEquals("denied", call("authorisationStatus").getAsString());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertEquals("authorised", call("authorisationStatus").getAsString());
	}

	@Test
	public void mountAsksForAnExistingObbAndReportsItsStateChanges() throws Exception {
		FREObject file = new FREObject();
		file.setProperty("type", FREObject.newObject("main"));
		file.setProperty("fileVersion", FREObject.newObject(3));
		file.setProperty("fileSize", FREObject.newObject(5));
		// The second argument is null. This false comes with the flag off, the next from a missing
		// obb file; only after five bytes are written at the expected path does mount answer true.
		assertFalse(call("mount", file, null).getAsBool());
		context.v = true;
		assertFalse(call("mount", file, null).getAsBool());
		File obb = obbPath("main", 3);
		obb.getParentFile().mkdirs();
		Files.write(obb.toPath(), new byte[5]);
		assertTrue(call("mount", file, null).getAsBool());

		// Plays the storage manager's part by reporting MOUNTED for that path; the event's level
		// holds the JSON described by OBBUtilsEvent, here type main, version 3 and the size 5 of
		// the file written above.
		context.obbUtils().onObbStateChange(obb.getPath(), OnObbStateChangeListener.MOUNTED);
		FREContext.StatusEvent event = context.getStatusEvents().get(0);
		assertEquals("obb:state:changed", event.code);
		JSONObject json = new JSONObject(event.level);
		assertEquals("main", json.getString("type"));
		assertEquals(3, json.getInt("fileVersion"));
		assertEquals(5, json.getInt("fileSize"));
		assertEquals(OnObbStateChangeListener.MOUNTED, json.getInt("state"));
	}

	@Test
	public void obbUtilsAnswersForAFileThatIsNotMounted() throws Exception {
		OBBUtils obbUtils = context.obbUtils();
		ExpansionFile file = new ExpansionFile(false, 2, 0);
		assertFalse(obbUtils.isMounted(file));
		assertNull(obbUtils.getMountedPath(file));
		// Even a forced unmount answers false for a file that isn't mounted.
		assertFalse(obbUtils.unmount(file, true));
		// A path that is no expansion file's dispatches nothing.
		obbUtils.onObbStateChange("/sdcard/other.bin", OnObbStateChangeListener.UNMOUNTED);
		// other.bin splits into two parts, neither main nor patch first, a name
		// ExpansionFile.fromPath rejects; the expected list is empty, so no event of any kind is
		// sent.
		assertEquals(List.of(), context.getStatusEvents());
	}

	@Test
	public void expansionFileNamesAndPaths() {
		String pkg = activity.getPackageName();
		// Type, version, package name and obb are joined by dots.
		assertEquals("main.3." + pkg + ".obb", ExpansionFile.getFilenameForExpansionFile(activity, new ExpansionFile(true, 3, 0)));
		assertEquals(obbPath("patch", 4).getPath(), ExpansionFile.getRawpathForExpansionFile(activity, new ExpansionFile(false, 4, 0)));
		// The package name holds dots too, so the name splits into more than three parts; only
		// parts 0 and 1 are read, giving patch and 12. No file exists there and File.length
		// answers 0 for a missing file, hence size 0.
		ExpansionFile parsed = ExpansionFile.fromPath(obbPath("patch", 12).getPath());
		assertFalse(parsed.main);
		assertEquals(12, parsed.fileVersion);
		assertEquals(0, parsed.fileSize);
	}

	@Test
	public void unzipExtractsTheEntriesThenReportsCompletion() throws Exception {
		File zip = zip("a.txt", "alpha", "sub/b.txt", "beta");
		File destination = folder.newFolder();
		// With the flag off unzip answers false at once; the helper counts events itself later, so
		// this call needs no wait.
		assertFalse(call("unzip", FREObject.newObject(zip.getPath()), FREObject.newObject(destination.getPath()),
				FREObject.newObject(false)).getAsBool());
		context.v = true;
		FREContext.StatusEvent event = unzip(zip, destination, false);
		assertEquals("ziputils:unzip:complete", event.code);
		JSONObject json = new JSONObject(event.level);
		assertEquals(zip.getPath(), json.getString("sourcePath"));
		assertEquals(destination.getPath(), json.getString("destinationPath"));
		assertEquals("alpha", read(new File(destination, "a.txt")));
		assertEquals("beta", read(new File(destination, "sub/b.txt")));
		// The archive must be closed by the time the completion event arrives.
		assertFalse(heldOpen(zip));
	}

	@Test
	public void unzipReportsErrorsAndKeepsExistingFilesUnlessOverwriting() throws Exception {
		context.v = true;
		File destination = folder.newFolder("out");
		// A missing destination.
		assertEquals("ziputils:unzip:error", unzip(zip("a.txt", "alpha"), new File(destination, "missing"), false).code);
		// An entry outside the destination is refused.
		assertEquals("ziputils:unzip:error", unzip(zip("../x", "escape"), destination, false).code);
		// A ../x entry would land in the temporary folder's root, one level above out, so the file
		// must not exist there.
		assertFalse(new File(folder.getRoot(), "x").exists());
		// An existing file of the same size is kept unless overwrite is set.
		File zip = zip("a.txt", "alpha");
		// old!! has five bytes, like alpha, so the sizes match and the old content survives an
		// unzip without overwrite.
		Files.write(new File(destination, "a.txt").toPath(), "old!!".getBytes(StandardCharsets.UTF_8));
		assertEquals("ziputils:unzip:complete", unzip(zip, destination, false).code);
		assertEquals("old!!", read(new File(destination, "a.txt")));
		// With overwrite set the same archive replaces the content; this event's code is not
		// checked.
		unzip(zip, destination, true);
		assertEquals("alpha", read(new File(destination, "a.txt")));
	}
}
