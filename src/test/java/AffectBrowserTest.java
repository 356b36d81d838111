/*
 * Starts the sketch through its own main, finds it in the window whose title matches, and drives
 * it by posting mouse and key events that reach its panel and text field, then waits on frame
 * counts or sketch state for each effect. A local HTTP server serves fixed pages, and a temporary
 * directory holds the files handed to the sketch's file chooser. All tests share one sketch and
 * one captured output stream, so most begin by pressing the clear bang, and only the first sees
 * the intro. Every wait polls every 20 ms for up to 20 seconds and fails with all the sketch has
 * printed.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import traer.physics.Particle;

// Runs the sketch as main starts it, in a real window (under Xvfb), and drives it with the mouse
// and key events the window hands it. One sketch for all tests, which run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AffectBrowserTest {

	/**
	 * Pixels read at the bangs' positions are compared with this ARGB value, full alpha included.
	 */
	static final int PANEL = 0xFF47466C; // the bangs' foreground colour, 71 70 108
	static final String TITLE = "Affect Browser - Jordan Vale - 2006";
	/**
	 * The calm page wraps its text in style, script, an entity and digits so the stripping can be
	 * checked; any other path gets a 404 with no body.
	 */
	static final Map<String, String> PAGES = Map.of(
		"/calm.html", "<html><head><style>p {}</style><script>var hate = 1;</script></head>"
			+ "<body><p>Joy &amp; 42 happy-days!</p></body></html>",
		"/storm.html", "<p>A storm, then joy and fear.</p>");

	static Affect_Browser sketch;
	/**
	 * Collects all the sketch prints for the whole run, so a contains check also matches output
	 * from earlier tests.
	 */
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static String host;
	static File dir;

	@BeforeClass
	public static void start() throws Exception {
		// Autoflush makes each println reach the buffer at once, so awaits see it without delay.
		System.setOut(new PrintStream(printed, true));
		// Port 0 lets the system choose a free port, read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String page = PAGES.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, which is what a 404 here
			// sends.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = "localhost:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("affect").toFile();
		Affect_Browser.main(new String[0]);
		// Waits until the sketch is found and has drawn over 20 frames, so its setup has finished
		// before any test.
		await(() -> {
			for (Frame f : Frame.getFrames()) {
				if (TITLE.equals(f.getTitle())) {
					sketch = find(f);
				}
			}
			return sketch != null && sketch.frameCount > 20;
		});
	}

	/**
	 * Depth-first search through nested containers; returns the first sketch component found, or
	 * null.
	 */
	static Affect_Browser find(Container c) {
		for (Component child : c.getComponents()) {
			Affect_Browser found = child instanceof Affect_Browser ? (Affect_Browser) child
				: child instanceof Container ? find((Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out; the sketch printed:\n" + printed, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void frames(int n) throws InterruptedException {
		// The target is fixed once, so the wait ends after n more frames whatever the starting
		// count.
		int last = sketch.frameCount + n;
		await(() -> sketch.frameCount >= last);
	}

	static void mouse(int action, int x, int y) {
		// The event is queued and handled on the sketch's own thread at a later frame, not here.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PConstants.LEFT, 1));
	}

	static void click(int x, int y) throws InterruptedException {
		// Two frames between press and release let the press be handled first; moving to (600, 5)
		// afterwards keeps the pointer off the panel, so bangs draw in their foreground colour
		// again.
		mouse(MouseEvent.PRESS, x, y);
		frames(2);
		mouse(MouseEvent.RELEASE, x, y);
		mouse(MouseEvent.MOVE, 600, 5);
		frames(2);
	}

	// the bang whose top edge is this far above the bottom of the window
	static void bang(int fromBottom) throws InterruptedException {
		// x 30 and 7 pixels below the top edge fall inside the bang; bang(120) clicks at
		// height-113.
		click(30, sketch.height-fromBottom+7);
	}

	static void key(char key, int keyCode) throws InterruptedException {
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, key, keyCode));
		frames(2);
	}

	// types an address into the URL field and presses Enter
	static void enterUrl(String address) throws InterruptedException {
		// The click focuses the field; the trailing newline acts as Enter, and the last click away
		// clears the focus, since any press resets it.
		click(100, sketch.height-350);
		for (char c : (address + "\n").toCharArray()) {
			key(c, c);
		}
		click(600, 5);
	}

	static void clear() throws InterruptedException {
		// The bang 120 from the bottom clears all texts.
		bang(120);
		await(() -> sketch.SourceFiles.length == 0);
	}

	static void loadExampleAndStormPage() throws InterruptedException {
		clear();
		loadExample();
		enterUrl(host + "/storm.html");
		// Leaves the example as text 0 and the storm page as text 1.
		await(() -> sketch.SourceFiles.length == 2);
	}

	static void loadExample() throws InterruptedException {
		// The count taken first means the wait is for exactly one more text, and that one loaded.
		int texts = sketch.SourceFiles.length;
		bang(200);
		await(() -> sketch.SourceFiles.length == texts+1 && sketch.SourceFiles[texts].Loaded);
	}

	// the file chooser that the sketch has open: choose the file, or cancel with null
	static void choose(File file) throws InterruptedException {
		// A one-element array lets the polling lambda hand the chooser out.
		JFileChooser[] open = new JFileChooser[1];
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
					open[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			return open[0] != null;
		});
		// The chooser is driven on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(() -> {
			if (file == null) {
				open[0].cancelSelection();
			} else {
				open[0].setSelectedFile(file);
				open[0].approveSelection();
			}
		});
		// Waits for the dialog to close, then two frames for the sketch to act on the choice.
		await(() -> !open[0].isShowing());
		frames(2);
	}

	static File write(String name, String... lines) throws Exception {
		File f = new File(dir, name);
		// Each argument becomes one line of the file.
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	static List<String> dots(int text, int cloud) {
		List<String> words = new ArrayList<String>();
		Affect_Browser.Cloud c = sketch.SourceFiles[text].Cloud[cloud];
		for (int i=0; i<c.DotNum; i++) {
			words.add(c.Dot[i].word);
		}
		// Sorting lets tests compare words regardless of dot order.
		words.sort(null);
		return words;
	}

	// every dot's particle, with the index of its text
	static Map<Particle, Object[]> dotsByParticle() {
		// Keyed by particle so each link end can be traced back to its dot and its text index.
		Map<Particle, Object[]> all = new HashMap<Particle, Object[]>();
		for (int t=0; t<sketch.SourceFiles.length; t++) {
			for (Affect_Browser.Cloud c : sketch.SourceFiles[t].Cloud) {
				for (int i=0; i<c.DotNum; i++) {
					all.put(c.Dot[i].particle, new Object[] {t, c.Dot[i]});
				}
			}
		}
		return all;
	}

	static String[] written(String prefix) {
		return new File(sketch.sketchPath).list((d, name) -> name.startsWith(prefix));
	}

	/**
	 * Called before and after a test so the count of written files starts at zero.
	 */
	static void delete(String prefix) {
		for (String name : written(prefix)) {
			new File(sketch.sketchPath, name).delete();
		}
	}

	@Test
	public void job01IntroEndsOnAMousePressIntoThePanel() throws Exception {
		assertTrue(sketch.firstRun);
		assertEquals(sketch.displayWidth, sketch.width);
		// Before the intro ends, the spot where a bang will sit is still white.
		assertEquals(0xFFFFFFFF, sketch.get(30, sketch.height-193));
		click(600, 300);
		await(() -> !sketch.firstRun && sketch.get(30, sketch.height-193) == PANEL);
		// The press ended the intro before its counter reached 150.
		assertTrue(sketch.IntroCounter < 150);
	}

	@Test
	public void job02PanelShowsSevenBangsAndHelpShowsItsTextOnHover() throws Exception {
		clear();
		// Steps of 40 from 320 to 80 give the seven bang tops: 320, 280, 240, 200, 160, 120, 80.
		for (int fromBottom = 320; fromBottom >= 80; fromBottom -= 40) {
			int y = sketch.height-fromBottom+7;
			await(() -> sketch.get(30, y) == PANEL);
		}
		assertEquals(0xFFFFFFFF, sketch.get(250, 100));
		mouse(MouseEvent.MOVE, 20, 20);
		// Hovering near the top left brings up the help, greying the pixel at (250, 100).
		await(() -> sketch.help.over && sketch.get(250, 100) == 0xFFEEEEEE);
		mouse(MouseEvent.MOVE, 600, 5);
		await(() -> !sketch.help.over && sketch.get(250, 100) == 0xFFFFFFFF);
	}

	@Test
	public void job03LoadExampleMakesATextWithThreeClouds() throws Exception {
		clear();
		loadExample();
		Affect_Browser.Source text = sketch.SourceFiles[0];
		assertEquals("example", text.word);
		assertEquals(Arrays.asList("example"), Arrays.asList(sketch.LoadedTextDocuments));
		assertEquals("positive", text.Cloud[0].family);
		assertTrue(dots(0, 0).containsAll(Arrays.asList("Happy", "Thank you", "Calm")));
		assertTrue(dots(0, 1).containsAll(Arrays.asList("Storm", "Worried", "Unfair")));
		// the plain-word cloud shows the 20 most frequent words that are not stopwords
		assertEquals(20, text.Cloud[2].DotNum);
		assertFalse(dots(0, 2).contains("The"));
	}

	@Test
	public void job04ImportAFileNamedByItsNameLessFourCharacters() throws Exception {
		clear();
		bang(320);
		choose(write("notes.txt", "A kind note about a storm."));
		await(() -> sketch.SourceFiles.length == 1 && sketch.SourceFiles[0].Loaded);
		// notes.txt loses its last four characters, giving notes.
		assertEquals("notes", sketch.SourceFiles[0].word);
		assertEquals(Arrays.asList("Kind"), dots(0, 0));
		assertEquals(Arrays.asList("Storm"), dots(0, 1));
	}

	@Test
	public void job04ImportRefusesOtherExtensionsAndReportsCancel() throws Exception {
		clear();
		bang(320);
		choose(write("notes.doc", "A kind note."));
		// Five frames give the refused file time to have been added, had it been.
		frames(5);
		assertEquals(0, sketch.SourceFiles.length);
		bang(320);
		choose(null);
		assertTrue(printed.toString().contains("Open command cancelled by user."));
		assertEquals(0, sketch.SourceFiles.length);
	}

	@Test
	public void job04ImportALongFileWhileTheLinksAreBeingMade() throws Exception {
		clear();
		loadExample();
		bang(320);
		// 8000 copies make the file long enough to load slowly.
		choose(write("long.txt", String.join(" ", Collections.nCopies(8000, "A kind note about a storm."))));
		// Keeps pressing the matched-words bang and the + key so links are being made while the
		// file loads.
		while (!(sketch.SourceFiles.length == 2 && sketch.SourceFiles[1].Loaded)) {
			bang(160);
			key('+', 61);
		}
		frames(5);
		assertEquals(Arrays.asList("Kind"), dots(1, 0));
	}

	@Test
	public void job05LoadAPageStrippedOfMarkupEntitiesDigitsAndPunctuation() throws Exception {
		clear();
		enterUrl(host + "/calm.html");
		await(() -> sketch.SourceFiles.length == 1);
		assertEquals("http://" + host + "/calm.html", sketch.SourceFiles[0].word);
		// Only body text counts: the script's word is dropped, and happy-days splits into Happy
		// and Days.
		assertEquals(Arrays.asList("Happy", "Joy"), dots(0, 0));
		assertEquals(Arrays.asList(), dots(0, 1));
		assertEquals(Arrays.asList("Days", "Happy", "Joy"), dots(0, 2));
	}

	@Test
	public void job05BadAddressAddsNoText() throws Exception {
		clear();
		// The server answers this path with a 404.
		enterUrl(host + "/missing.html");
		await(() -> printed.toString().contains("URL error"));
		assertEquals(0, sketch.SourceFiles.length);
		assertEquals(0, sketch.LoadedTextDocuments.length);
	}

	@Test
	public void job06ImportAUrlListLoadsEachAddressAsAText() throws Exception {
		clear();
		bang(280);
		// Each line of the list is one address.
		choose(write("list.txt", "http://" + host + "/calm.html", "http://" + host + "/storm.html"));
		await(() -> sketch.SourceFiles.length == 2 && sketch.SourceFiles[1].Loaded);
		assertEquals("http://" + host + "/storm.html", sketch.SourceFiles[1].word);
		assertEquals(Arrays.asList("Fear", "Storm"), dots(1, 1));
	}

	@Test
	public void job07AggregateJoinsEveryPageIntoOneTextNamedAfterTheList() throws Exception {
		clear();
		bang(240);
		// The missing page in the middle adds nothing, yet the rest still join into one text.
		choose(write("pages.txt", "http://" + host + "/calm.html", "http://" + host + "/missing.html",
			"http://" + host + "/storm.html"));
		await(() -> sketch.SourceFiles.length == 1 && sketch.SourceFiles[0].Loaded);
		assertEquals("pages.txt", sketch.SourceFiles[0].word);
		assertEquals(Arrays.asList("Happy", "Joy"), dots(0, 0));
		assertEquals(Arrays.asList("Fear", "Storm"), dots(0, 1));
	}

	@Test
	public void job08MatchedWordsLinkTheFocusTextToIdenticalDotsAndMoveOn() throws Exception {
		loadExampleAndStormPage();
		bang(160);
		// The first press focuses the first text; Storm is the only word it shares with the storm
		// page.
		assertEquals("example", sketch.MatchedFocus);
		assertEquals(Arrays.asList("Storm"), Arrays.asList(sketch.MatchedWords));
		Map<Particle, Object[]> dots = dotsByParticle();
		assertTrue(sketch.Similarities.length >= 2);
		for (int j=0; j<sketch.Similarities.length; j++) {
			Object[] one = dots.get(sketch.Similarities[j].getOneEnd());
			Object[] two = dots.get(sketch.Similarities[j].getTheOtherEnd());
			// Every link runs from a dot of text 0 to a dot of text 1 with the same word.
			assertEquals(Arrays.asList(0, 1), Arrays.asList(one[0], two[0]));
			assertEquals(((Affect_Browser.Dot) one[1]).word, ((Affect_Browser.Dot) two[1]).word);
		}
		// Each press moves the focus to the next text; the third press leaves no matched words and
		// no connected lines.
		bang(160);
		assertEquals("http://" + host + "/storm.html", sketch.MatchedFocus);
		bang(160);
		assertEquals(0, sketch.MatchedWords.length);
		assertEquals(0, sketch.FileLinesConnected);
	}

	@Test
	public void job09ConsensusLinksAffectDotsOfDifferentTextsAfterMatchedWords() throws Exception {
		loadExampleAndStormPage();
		bang(160);
		// The + key, code 61, adds the consensus links after the matched words.
		key('+', 61);
		frames(3);
		Map<Particle, Object[]> dots = dotsByParticle();
		assertTrue(sketch.Similarities.length > 0);
		for (int j=0; j<sketch.Similarities.length; j++) {
			Object[] one = dots.get(sketch.Similarities[j].getOneEnd());
			Object[] two = dots.get(sketch.Similarities[j].getTheOtherEnd());
			Affect_Browser.Dot a = (Affect_Browser.Dot) one[1];
			Affect_Browser.Dot b = (Affect_Browser.Dot) two[1];
			assertNotEquals(one[0], two[0]);
			assertEquals(a.word, b.word);
			// Each link's strength must be the mean of its two dots' frequencies, in the same
			// arithmetic.
			assertEquals((a.frequency+b.frequency)/2, sketch.MatchStrength[j]);
		}
	}

	@Test
	public void job10ClearEmptiesEverythingAndMakesANewHub() throws Exception {
		// No clear first: this starts from whatever the previous test left.
		loadExample();
		bang(160);
		clear();
		frames(2);
		assertEquals(0, sketch.Similarities.length + sketch.MatchedWords.length + sketch.LoadedTextDocuments.length
			+ sketch.CloudConnectors.length);
		// Only the new hub particle remains after clearing.
		assertEquals(1, sketch.physics.numberOfParticles());
	}

	@Test
	public void job11ExportPdfRecordsOneFrameAndTheSketchGoesOn() throws Exception {
		clear();
		delete("Affect ");
		loadExample();
		bang(80);
		// Waits for exactly one file that is already non-empty, since writing finishes only after
		// the recorded frame.
		await(() -> written("Affect ").length == 1 && new File(sketch.sketchPath, written("Affect ")[0]).length() > 0);
		File pdf = new File(sketch.sketchPath, written("Affect ")[0]);
		// The name holds three dot-separated numbers, then a time with colons.
		assertTrue(pdf.getName().matches("Affect \\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+\\.pdf"));
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(1, reader.getNumberOfPages());
		reader.close();
		// A few more frames show the sketch still drawing after the export.
		frames(5);
		delete("Affect ");
	}

	@Test
	public void job12ViewKeysZoomPanAndReset() throws Exception {
		clear();
		// Space resets the view first, so the offsets below start from the initial values.
		key(' ', 32);
		for (int i=0; i<5; i++) {
			key('.', 46);
		}
		// Each . press takes 30 off the margin: 5 × 30 = 150.
		assertEquals(sketch.InitalDistanceToEdge-150, sketch.DistanceToEdge, 0);
		// with the hub alone the zoom eases to the width over the margin
		frames(60);
		// After 60 frames the eased zoom sits within 0.01 of width over the margin.
		assertEquals(sketch.width/sketch.DistanceToEdge, sketch.centroid.z(), 0.01);
		key(',', 44);
		key((char) PConstants.CODED, PConstants.UP);
		key((char) PConstants.CODED, PConstants.LEFT);
		// The comma adds 30 back (-150 + 30 = -120); UP raises South from 1 to 31 and LEFT lowers
		// North from 1 to -29.
		assertEquals(Arrays.asList(sketch.InitalDistanceToEdge-120, 31f, -29f),
			Arrays.asList(sketch.DistanceToEdge, sketch.South, sketch.North));
		key(' ', 32);
		// Space restores the margin and sets both offsets back to 1.
		assertEquals(Arrays.asList(sketch.InitalDistanceToEdge, 1f, 1f),
			Arrays.asList(sketch.DistanceToEdge, sketch.South, sketch.North));
	}

	@Test
	public void job13DebugKeysPrintAndWriteTheCleanedWords() throws Exception {
		clear();
		delete("regex");
		// The backquote key, code 192, toggles debug mode.
		key('`', 192);
		assertTrue(sketch.DebugMode);
		assertTrue(printed.toString().contains("DEBUGGING"));
		loadExample();
		File regex = new File(sketch.sketchPath, "regex1.txt");
		// The debug file lists the cleaned words in lower case.
		assertTrue(Files.readAllLines(regex.toPath()).containsAll(Arrays.asList("harbour", "thank", "you")));
		key('`', 192);
		assertFalse(sketch.DebugMode);
		// The semicolon key prints the count of similarity links.
		key(';', 59);
		assertTrue(printed.toString().contains("Similarities: 0"));
		delete("regex");
	}

	@Test
	public void job14IntervalReloadExportsAndLoadsEveryDocumentAgain() throws Exception {
		clear();
		delete("Affect ");
		enterUrl(host + "/storm.html");
		await(() -> sketch.SourceFiles.length == 1);
		Affect_Browser.Source before = sketch.SourceFiles[0];
		// A short interval makes the reload come within the wait.
		sketch.ReloadInterval = 1000;
		// The § key, with key code 0, toggles the interval reload.
		key('§', 0);
		assertTrue(sketch.IntervalReload);
		// A reload replaces the text with a new Source object, so identity shows it happened.
		await(() -> sketch.SourceFiles.length == 1 && sketch.SourceFiles[0] != before && sketch.SourceFiles[0].Loaded);
		key('§', 0);
		assertEquals("http://" + host + "/storm.html", sketch.SourceFiles[0].word);
		// The reload also exported one PDF before loading again.
		assertEquals(1, written("Affect ").length);
		frames(5);
		delete("Affect ");
	}
}
