/*
 * Drives the TapNType MIDlet end to end inside MicroEmulator's headless host, with user.home
 * pointed at a new temporary folder so the emulated file system starts empty. Helpers write
 * folders and files straight to disk under fs, then reach them as a user would: startApp for the
 * roots list, then the MIDlet's own commands through commandAction. After each command, next polls
 * until the host's event thread has put up a different screen. All tests share one MIDlet and one
 * file system, so each test builds its own uniquely named folder under root c/.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of ../shared/JOBS.md, run in MicroEmulator's headless host with its JSR-75 file system on
 * a fresh folder, through TapNType's own commands as a key press delivers them. The tests run in name
 * order, since job 9 (Exit) ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TapNTypeTest
{
	/**
	 * The single MIDlet instance the host started, shared by every test.
	 */
	static TapNType midlet;
	/**
	 * The screen current right after start-up; job 1 checks it and job 3 compares later roots
	 * lists against it.
	 */
	static Displayable first;
	/**
	 * Folder backing the emulated roots, so the file at fs/c/x is the one the MIDlet sees as c/x.
	 */
	static File fs;

	@BeforeClass
	public static void start() throws Exception    {
		File home = Files.createTempDirectory("tapntype").toFile();
		// Set before Headless.main runs, since fs is expected under this home folder.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		fs = new File(home, ".microemulator/filesystem");
		// The system class loader makes the MIDlet class the same one this test names, so the cast
		// below works.
		Headless.main(new String[] {"--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem",
			"--appclassloader", "system", "TapNType"});
		midlet = (TapNType) MIDletBridge.getCurrentMIDlet();
		// Passing null waits until any screen is current, which is the one the MIDlet shows at
		// start.
		first = next(null);
	}

	static Displayable screen()    {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits (bounded) for the screen after s: the host shows a screen on its own event thread. */
	static Displayable next(Displayable s) throws InterruptedException    {
		// At most 100 polls of 50 ms, about five seconds, compared by identity: showing the very
		// same Displayable object again counts as staying and fails the assert.
		for(int i = 0; i < 100 && screen() == s; i++)    {
			Thread.sleep(50);
		}
		assertNotSame("the screen stayed", s, screen());
		return screen();
	}

	/** Delivers a command as a key press does, and returns the next screen. */
	static Displayable press(Command c, Displayable s) throws InterruptedException    {
		midlet.commandAction(c, s);
		return next(s);
	}

	/** The roots list, as the host shows it when it starts the MIDlet. */
	static Displayable roots() throws Exception    {
		Displayable s = screen();
		// Called directly, as the host does at start, so each test can begin again from the roots
		// list.
		midlet.startApp();
		return next(s);
	}

	/** Open on the entry of a list. */
	static Displayable open(Displayable s, String entry) throws InterruptedException    {
		// Checked first so a missing entry gives a readable failure listing the entries, rather
		// than the loop below running past the end of the list.
		assertTrue(entry + " is not in " + entries(s), entries(s).contains(entry));
		int i = 0;
		while(!((List) s).getString(i).equals(entry))    {
			i++;
		}
		((List) s).setSelectedIndex(i, true);
		// View acts on the selected index set just above.
		return press(midlet.cmdView, s);
	}

	static Set<String> entries(Displayable s)    {
		Set<String> names = new HashSet<String>();
		for(int i = 0; i < ((List) s).size(); i++)    {
			names.add(((List) s).getString(i));
		}
		return names;
	}

	static Set<String> set(String... names)    {
		return new HashSet<String>(Arrays.asList(names));
	}

	/** A new folder in root c/ holding the given files (name, text, ...; a name ending in "/" makes a
	 * folder), opened from the roots list. */
	static Displayable folder(String name, String... files) throws Exception    {
		File dir = new File(fs, "c/" + name);
		// mkdirs fails if the folder already exists, which is why each test uses its own folder
		// name.
		assertTrue(dir.mkdirs());
		// Arguments come in name and text pairs; the text paired with a folder name is ignored, so
		// callers pass "".
		for(int i = 0; i < files.length; i += 2)    {
			File f = new File(dir, files[i]);
			if(files[i].endsWith("/"))    {
				assertTrue(f.mkdir());
			} else    {
				Files.write(f.toPath(), files[i + 1].getBytes());
			}
		}
		// For example, folder("up", ...) opens "c/" from the roots, then "up/" from c/.
		return open(open(roots(), "c/"), name + "/");
	}

	static String read(String path) throws Exception    {
		return new String(Files.readAllBytes(new File(fs, path).toPath()));
	}

	/** Save on a text screen, then the name typed in the "New File" form, and OK. */
	static Displayable saveAs(Displayable s, String name) throws InterruptedException    {
		Displayable form = press(midlet.cmdSave, s);
		assertEquals("New File", form.getTitle());
		// fname is the name field of the form that Save brought up.
		midlet.fname.setString(name);
		return press(midlet.cmdOk, form);
	}

	@Test
	public void job1StartListsEveryRoot()    {
		assertEquals("Browse...", first.getTitle());
		assertEquals(set("c/", "e/"), entries(first));
	}

	@Test
	public void job2BrowseListsEntriesWithFoldersEndingInSlash() throws Exception    {
		// The pair "sub/", "" makes an empty subfolder.
		Displayable dir = folder("browse", "a.txt", "a", "sub/", "");
		assertEquals("browse/", dir.getTitle());
		assertEquals(set("a.txt", "sub/"), entries(dir));
	}

	@Test
	public void job3BackGoesUpOneLevelAndFromARootToTheRoots() throws Exception    {
		Displayable down = open(folder("up", "down/", "", "x.txt", "x"), "down/");
		Displayable up = press(midlet.cmdBack, down);
		assertEquals(set("down/", "x.txt"), entries(up));
		Displayable c = press(midlet.cmdBack, up);
		assertTrue(entries(c).contains("up/"));
		Displayable back = press(midlet.cmdBack, c);
		assertEquals("Back from c/", "Browse...", back.getTitle());
		assertEquals(entries(first), entries(back));
		// Runs through every root, c/ and e/ here, checking that Back from a root's listing always
		// returns to the roots.
		for(String root : entries(first))    {
			back = press(midlet.cmdBack, open(back, root));
			assertEquals("Back from " + root, entries(first), entries(back));
		}
	}

	@Test
	public void job4OpenShowsTheWholeFileInItsForm() throws Exception    {
		// Fifty copies of ten digits plus "!" make a 501-character file.
		String text = new String(new char[50]).replace("\0", "0123456789") + "!";
		Displayable dir = folder("open", "short.txt", "Hello, phone!", "empty.txt", "", "long.txt", text);
		Displayable form = open(dir, "short.txt");
		assertEquals("short.txt", form.getTitle());
		assertEquals("Edit File:", midlet.fedit.getLabel());
		assertEquals("Hello, phone!", midlet.fedit.getString());
		form = open(press(midlet.cmdBack, form), "empty.txt");
		assertEquals("empty.txt", form.getTitle());
		assertEquals("", midlet.fedit.getString());
		form = open(press(midlet.cmdBack, form), "long.txt");
		assertEquals("long.txt", form.getTitle());
		assertEquals(text, midlet.fedit.getString());
	}

	@Test
	public void job5BackFromAFileListsItsFolderAgain() throws Exception    {
		Displayable form = open(folder("back", "a.txt", "a", "b/", ""), "a.txt");
		assertEquals(set("a.txt", "b/"), entries(press(midlet.cmdBack, form)));
	}

	@Test
	public void job6SaveAsWritesTheTrimmedFieldToANewFile() throws Exception    {
		Displayable form = open(folder("saveas", "a.txt", "old"), "a.txt");
		// Leading spaces and a trailing newline plus space must all be trimmed, leaving "new
		// text".
		midlet.fedit.setString("  new text\n ");
		Displayable dir = saveAs(form, "b.txt");
		assertEquals("new text", read("c/saveas/b.txt"));
		assertEquals("old", read("c/saveas/a.txt"));
		assertEquals(set("a.txt", "b.txt"), entries(dir));
	}

	@Test
	public void job7NewDocumentIsSavedTrimmedInTheFolder() throws Exception    {
		Displayable dir = folder("new");
		Displayable doc = press(midlet.cmdNew, dir);
		midlet.doc.setString(" Dear diary ");
		dir = saveAs(doc, "diary.txt");
		assertEquals("Dear diary", read("c/new/diary.txt"));
		assertEquals(set("diary.txt"), entries(dir));
	}

	@Test
	public void job7NameMistakesKeepTheTextAndWriteNothing() throws Exception    {
		Displayable dir = folder("names", "taken.txt", "first");
		Displayable doc = press(midlet.cmdNew, dir);
		midlet.doc.setString("second");
		Displayable again = saveAs(doc, "");
		assertEquals("New File", again.getTitle());
		// The empty name wrote nothing, so the folder still holds only taken.txt.
		assertEquals(1, new File(fs, "c/names").list().length);
		midlet.fname.setString("taken.txt");
		again = press(midlet.cmdOk, again);
		assertEquals("New File", again.getTitle());
		// The existing file keeps its text when its name is refused.
		assertEquals("first", read("c/names/taken.txt"));
		midlet.fname.setString("free.txt");
		// The third name is free, and the text typed before both refused names is still what gets
		// saved.
		press(midlet.cmdOk, again);
		assertEquals("second", read("c/names/free.txt"));
	}

	@Test
	public void job8AboutShowsTheProductAndLogo() throws Exception    {
		Displayable dir = folder("about");
		Alert about = (Alert) press(midlet.cmdAbout, dir);
		assertTrue(about.getString().startsWith("TapNType Mobile Word Processor"));
		// The about alert carries an image as well as its text.
		assertNotNull(about.getImage());
	}

	@Test
	public void job9ExitDestroysTheMIDlet() throws Exception    {
		Displayable roots = roots();
		// Called without press, because after Exit no next screen is awaited; the check is that
		// the host no longer reports this MIDlet as current.
		midlet.commandAction(midlet.cmdExit, roots);
		assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
	}
}
