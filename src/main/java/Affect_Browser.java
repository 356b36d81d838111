/*
 * Loads texts from local files, URLs, URL lists or a bundled example, cleans each into lowercase
 * words, and turns it into a Source node with three clouds of word dots. All of these are
 * particles tied by springs and repulsions in one traer physics system. Each frame ticks the
 * physics once every source has finished loading, eases a smoothed camera toward the bounding box
 * of all particles, then draws matched-word links, nodes and the interface. Particle 0 is a world
 * anchor that every Source constructor needs. Chooser loads run on the Swing thread under the
 * sketch lock that handleDraw holds.
 */
import controlP5.Bang;
import controlP5.ControlP5;
import controlP5.Textfield;

import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

import traer.animation.Smoother3D;
import traer.physics.Particle;
import traer.physics.ParticleSystem;
import traer.physics.Spring;

/**
 * Processing sketch whose fields hold the physics, camera, loaded texts and interface state that
 * the inner node classes read and change directly.
 */
public class Affect_Browser extends PApplet {

	/**
	 * Single particle system for all nodes; particle 0 is the anchor made by initialize and reset.
	 */
	ParticleSystem physics;
	/**
	 * Smoothed camera: x and y are the world point drawn at screen centre, z is the zoom factor.
	 */
	Smoother3D centroid;

	/**
	 * Milliseconds before an interval reload, so 2,000,000 is about 33 minutes; checked only while
	 * IntervalReload is on.
	 */
	int ReloadInterval = 2000000;

	/**
	 * Spring settings between each Source and the anchor; WorldSpacer is the repulsion each Source
	 * gets against every other particle.
	 */
	float WorldRestlength = 0.02f;
	float WorldStrength = 0.05f;
	float WorldDamping = 40;
	int WorldSpacer = 10000;

	/**
	 * Spring settings between a Source and its three cloud particles, with CloudSpacer as each
	 * cloud particle's repulsion.
	 */
	float CloudRestlength = 0.1f;
	float CloudStrength = 0.05f;
	float CloudDamping = 40;
	int CloudSpacer = 1000;

	/**
	 * Spring settings between a cloud and its dots; damping grows by DotDampingMultiplier per
	 * occurrence, so a word seen 4 times gets 40 + 3*4 = 52, and its repulsion is frequency times
	 * DotSpacer.
	 */
	float DotRestlength = 0.05f;
	float DotStrength = 0.05f;
	float DotDamping = 40;
	float DotDampingMultiplier = 3;
	int DotSpacer = 1000;

	/**
	 * World-unit margin added to the network's extent before the zoom is computed; '.' and ','
	 * move DistanceToEdge by 30 and space restores this value.
	 */
	float InitalDistanceToEdge = 500;
	float DistanceToEdge = InitalDistanceToEdge;
	final float DefaultNodeSize = 40;
	final float NodeSizeMultiplier = 60;
	/**
	 * Pan offsets added at half their value to the camera target; both start at 1 and space resets
	 * them.
	 */
	float North = 1;
	float South = 1;

	PFont font;
	ControlP5 controlP5;

	// text sources and their connections
	Source[] SourceFiles;
	int SourceFilesConnected;
	/**
	 * Index of the next source ClverConnect links; ConsensusWords advances it by one per source.
	 */
	int FileLinesConnected;
	/**
	 * Springs from each Source to its clouds, kept so ConnectClouds can draw them.
	 */
	Spring[] CloudConnectors;
	/**
	 * Similarities[j] and MatchStrength[j] describe the same link, so both arrays must grow and be
	 * cleared together.
	 */
	Spring[] Similarities;
	int[] MatchStrength;
	/**
	 * Distinct matched words listed at the right of the screen, and the name of the source in
	 * focus.
	 */
	String[] MatchedWords;
	String MatchedFocus;

	/**
	 * Names shown in the loaded list; IntervalTimeCheck reloads each one as a URL.
	 */
	String[] LoadedTextDocuments;
	Time myTimer = new Time();
	boolean ShouldWeLoad = false;

	boolean firstRun = true;
	boolean okToMakeSpring = false;
	P5Properties props;
	boolean IntervalReload = false;
	boolean DebugMode = false;

	PImage a;
	PImage christian;
	PImage theText;

	ImageButtons help;

	Textfield url;
	/**
	 * Each Catch flag starts false, so the first call of its controlP5 handler only sets the flag;
	 * the action runs from the second call on.
	 */
	boolean Catchurl = false;
	Bang LoadFile;
	boolean CatchLoadFile = false;
	Bang AggregateURLS;
	boolean CatchAggregateURLS = false;
	Bang LoadUrlFile;
	boolean CatchLoadUrlFile = false;
	Bang LoadExample;
	boolean CatchLoadExample = false;
	Bang LinksButton;
	boolean CatchLinksButton = false;
	Bang ClearButton;
	boolean CatchClearButton = false;
	Bang ExportButton;
	boolean CatchExportButton = false;

	boolean loading = false;
	/**
	 * Frame counter and tint alpha for the intro fade.
	 */
	int IntroCounter = 0;
	int mytint = 0;
	/**
	 * Chooser guard flags, cleared when a dialog is cancelled or its file is rejected, and
	 * FilechooserIsOpen also by Source.Trigger.
	 */
	boolean FilechooserIsOpen = false;
	boolean launchUrlChooserIsOpen = false;
	boolean ButtonVisible = false;
	boolean URLVisible = false;




public void setup() {

	// SetupInterface places controls relative to height, so the window size must be set first.
	size(displayWidth, displayHeight);
	background(255);
	if (!online) {
		frame.setTitle("Affect Browser - Jordan Vale - 2006");
	}
	colorMode(RGB, 255);
	hint(DISABLE_DEPTH_TEST);
	strokeJoin(ROUND);

	font = loadFont("DIN-Medium-48.vlw");
	// the PDF library draws text only with a font that has a native counterpart
	font.findNative();

	SetupInterface();

	// physics init
	physics = new ParticleSystem(0, 0.25f);
	// Smoothness 0.8 makes the camera follow its target gradually instead of jumping to it.
	centroid = new Smoother3D(0.8f);
	// Creates anchor particle 0, which each new Source looks up by index.
	initialize();

	// text setup
	SourceFiles = new Source[0];
	Similarities = new Spring[0];
	CloudConnectors = new Spring[0];

	// keeps track of connections
	SourceFilesConnected = 0;
	FileLinesConnected = 0;

	MatchStrength = new int[0];
	MatchedWords = new String[0];
	LoadedTextDocuments = new String[0];

}

// The choosers load on the Swing thread, under this lock; the frame and its events hold it too,
// so a load never runs while a frame reads or changes the texts and the physics.
public synchronized void handleDraw() {
	super.handleDraw();
}

/**
 * Shows the intro until a click or its 150th frame sets firstRun to false, then draws the network
 * every frame.
 */
public void draw() {
	if (firstRun) {
		Intro();
	} else {
		normal();
	}
}

public void normal() {
	// Counts loaded sources; with no sources 0 equals 0, so the physics still ticks.
	int texttest = 0;
	for (int i=0; i<SourceFiles.length; i++) {
		if (SourceFiles[i].Loaded == true) {
			texttest++;
		}
	}

	// The physics stays still while any source is still building its clouds.
	if (texttest == SourceFiles.length) {
		try {
			physics.tick(1.0f);
			updateCentroid();
			centroid.tick();
		}
		catch (NullPointerException e) {
			println(" physics.tick"+e);
		}
	}
	background(255);

	// Puts the centroid at screen centre, scaled by the zoom: with centroid (100, 50) and zoom 2,
	// a particle at (110, 50) lands 20 px right of centre.
	pushMatrix();
	translate(width/2, height/2);
	scale(centroid.z());
	translate(-1*centroid.x(), -1*centroid.y());

	// draw network
	drawNetwork();
	popMatrix();

	// all this is interface
	UpdateInterface();
	// Closes a PDF recording begun by MakePDF, so the exported file holds the frame drawn after
	// the button press.
	endRecord();
}

public void drawNetwork() {
	noFill();
	// Links are drawn first so nodes and labels paint over them.
	ConnectMatchedWords();

	noStroke();
	for (int i=0; i<SourceFiles.length; i++) {
		SourceFiles[i].Update();
	}
}

/**
 * Draws each Source-to-cloud spring as a straight black line.
 */
public void ConnectClouds() {
	strokeWeight(2);
	stroke(0);

	for (int j=0; j<CloudConnectors.length; j++) {
		Spring Connector = CloudConnectors[j];
		Particle a = Connector.getOneEnd();
		Particle b = Connector.getTheOtherEnd();
		line(a.position().x(), a.position().y(), b.position().x(), b.position().y());
	}
}

// draws every physics particle (for testing)
public void test() {
	Particle a;
	fill(100);
	for (int i = 0; i < physics.numberOfParticles(); ++i) {
		a = physics.getParticle(i);
		ellipse(a.position().x(), a.position().y(), 20, 20);
	}
}

// draws bezier lines between the matched words
public void ConnectMatchedWords() {
	stroke(220);
	float strokeweight = 0;
	for (int j=0; j<Similarities.length; j++) {
		Spring Connector = Similarities[j];
		// Weight is strength/1.5, at least 1: frequencies 3 and 4 give MatchStrength 7/2 = 3 and a
		// weight of 2.
		strokeweight = MatchStrength[j]/1.5f;
		if (strokeweight<1) {
			strokeweight = 1;
		}
		strokeWeight(strokeweight);
		Particle a = Connector.getOneEnd();
		Particle b = Connector.getTheOtherEnd();
		// Control points sit 100 units right and up of one end and left and down of the other,
		// bending each link into an S.
		float CProot = 100;
		float CPx1 = a.position().x()+CProot;
		float CPy1 = a.position().y()-CProot;
		float CPx2 = b.position().x()-CProot;
		float CPy2 = b.position().y()+CProot;
		bezier(a.position().x(), a.position().y(), CPx1, CPy1, CPx2, CPy2, b.position().x(), b.position().y());
		strokeWeight(1);
	}
}

/**
 * Aims the camera at the bounding box of every particle, zoomed so the longer side plus
 * DistanceToEdge fills the matching screen side.
 */
public void updateCentroid() {

	float minX = Float.POSITIVE_INFINITY;
	float minY = Float.POSITIVE_INFINITY;
	float maxX = Float.NEGATIVE_INFINITY;
	float maxY = Float.NEGATIVE_INFINITY;

	Particle a;
	for (int i = 0; i < physics.numberOfParticles(); ++i) {
		a = physics.getParticle(i);
		float x = a.position().x();
		float y = a.position().y();
		maxX = max(maxX, x);
		minX = min(minX, x);
		minY = min(minY, y);
		maxY = max(maxY, y);
	}

	float rangeX = maxX-minX;
	float rangeY = maxY-minY;

	// Example: x from -100 to 100, y from -50 to 50, North = South = 1, margin 500, width 1280:
	// rangeX wins, target (0.5, -0.5), zoom 1280/700 ≈ 1.83. With only the anchor both ranges are
	// 0 and zoom is width/500.
	if (rangeY>rangeX) {
		centroid.setTarget(minX+ 0.5f*(rangeX+North), minY+ 0.5f*(rangeY-South), height/(rangeY+DistanceToEdge));
	} else {
		centroid.setTarget(minX+ 0.5f*(rangeX+North), minY+ 0.5f*(rangeY-South), width/(rangeX+DistanceToEdge));
	}
}

/**
 * Clears the physics and recreates anchor particle 0; the camera jumps to the origin at zoom 1.
 */
public void initialize() {
	physics.clear();
	physics.makeParticle();
	centroid.setValue(0, 0, 1);
}

// Clear everything
public void reset() {
	physics.clear();
	IntervalReload = false;
	SourceFiles = new Source[0];
	Similarities = new Spring[0];
	CloudConnectors = new Spring[0];
	MatchStrength = new int[0];
	MatchedWords = new String[0];
	LoadedTextDocuments = new String[0];
	SourceFilesConnected = 0;
	FileLinesConnected = 0;
	// The anchor must be recreated after clear so that it is particle 0 again.
	physics.makeParticle();
	centroid.setValue(0, 0, 1);
}

/**
 * The new Source builds its particle, repulsions and anchor spring in its constructor; callers
 * then fill it through the last array slot.
 */
public void increaseSource() {
	SourceFiles = (Source[]) append(SourceFiles, new Source());
	println("There are "+SourceFiles.length+ " Source Objects");
}

/**
 * Console dump of the texts, clouds and link arrays, printed when '`' is pressed.
 */
public void printIt() {
	println(" ");
	println("DEBUGGING");
	println("Interval Mode: "+IntervalReload);
	println("Uptime since reset: "+myTimer.millis());
	println("There are "+SourceFiles.length+ " Texts loaded");
	println("Physics says there are "+physics.numberOfParticles()+ " particles");

	for ( int i=0; i<SourceFiles.length; i++) {
		println("Text "+SourceFiles[i].word);
		for (int ii=0; ii<SourceFiles[i].Cloudnum; ii++) {
			println("Cloud "+SourceFiles[i].Cloud[ii].word+" has "+SourceFiles[i].Cloud[ii].DotNum+" Dots");
			println("Cloud "+SourceFiles[i].Cloud[ii].WordArray.length);
		}
	}
	// also underlying physic structure
	println("There are CloudConnectors:  "+CloudConnectors.length);
	println("Number of Matched Words:  "+Similarities.length);
	println("Matchstrength is this long: "+MatchStrength.length);
	println("Documents Loaded:");
	for (int i=0; i<LoadedTextDocuments.length; i++) {
		println(LoadedTextDocuments[i]);
	}
}

// Extention of traer physics class to also consider spacers

public void addSpacersToNode(Particle a, Particle BigNode, int space) {
	Particle b;
	// For a different from BigNode, adds a repulsion of strength -space and minimum distance 20
	// between a and every other particle, BigNode included; for a equal to BigNode nothing is
	// added. One call adds n-1 forces, so the force count grows with the square of the node count.
	for (int i = 0; i < physics.numberOfParticles(); ++i) {
		b = physics.getParticle(i);
		if ((a!=b)&&(a!=BigNode)) {
			physics.makeAttraction(a, b, -space, 20);
		}
	}
}

/**
 * Single place where the node classes add springs to the shared system.
 */
public void makeEdgeBetween(Particle b, Particle c, float restlength, float strength, float damping) {
	physics.makeSpring(b, c, restlength, strength, damping);
}

/**
 * Each call rebuilds the links for one source: the source at FileLinesConnected gets a spring to
 * every dot of another source with the same word. With 3 sources, presses link sources 0, 1 and 2;
 * the fourth press only sets the cursor back to 0 and shows no links, because the lists are
 * emptied first.
 */
public void ClverConnect() {
	println("FileConnected"+FileLinesConnected);
	println("SourceFiles" + SourceFiles.length);
	Similarities = new Spring[0];
	MatchStrength = new int[0];
	MatchedWords = new String[0];
	if (SourceFiles.length-FileLinesConnected>0) {
		MatchedFocus = SourceFiles[FileLinesConnected].word;
		for (int a=0; a<SourceFiles[FileLinesConnected].Cloudnum; a++) {
			for (int b=0; b<SourceFiles[FileLinesConnected].Cloud[a].DotNum; b++) {
				String word = SourceFiles[FileLinesConnected].Cloud[a].Dot[b].word;
				Particle one = SourceFiles[FileLinesConnected].Cloud[a].Dot[b].particle;

				for (int i=0; i<SourceFiles.length; i++) {
					if (i!= FileLinesConnected) {
						for (int ii=0; ii<SourceFiles[i].Cloudnum; ii++) {
							for (int iii=0; iii<SourceFiles[i].Cloud[ii].DotNum; iii++) {
								if (word.equals(SourceFiles[i].Cloud[ii].Dot[iii].word)) {
									Particle two = SourceFiles[i].Cloud[ii].Dot[iii].particle;
									int SpringStrength = SourceFiles[FileLinesConnected].Cloud[a].Dot[b].frequency + SourceFiles[i].Cloud[ii].Dot[iii].frequency;
									// Rest length, strength and damping are all 0, so these
									// springs record a pair for drawing and pull nothing together.
									physics.makeSpring(one, two, 0, 0, 0);
									// The spring makeSpring just made is read back as the last one
									// in the system.
									int lastSpring = physics.numberOfSprings();
									Spring temp = physics.getSpring(lastSpring-1);
									Similarities = (Spring[])append(Similarities, temp);
									// Stored as half the summed frequencies in integer division: 5
									// and 2 give 3.
									MatchStrength =  append(MatchStrength, SpringStrength/2);
									// Each word is listed once even if it links many dots.
									if (find(word, MatchedWords)==false) {
										MatchedWords = append(MatchedWords, word );
									}
								}
							} // iii
						} // ii
					} // i!=x
				} // i
			} // b
		} // a
		FileLinesConnected++;
	} else { // lines connected //files loaded
		FileLinesConnected=0;
	}
}

/**
 * Exact, case-sensitive linear search; false for an empty array.
 */
public boolean find(String needle, String[] hay) {
	for (int i=0; i<hay.length; i++) {
		if (needle.equals(hay[i])) {
			return true;
		}
	} // for
	return false;
}

/**
 * Links every dot of a match cloud in any source to each dot with the same word, in any cloud of
 * any other source, once per pair. The lists are cleared before the size check, so a call that
 * fails it leaves no links shown. Starting from 0, the cursor ends equal to the source count, so
 * the next call only clears.
 */
public void ConsensusWords() {
	println("FileConnected"+FileLinesConnected);
	println("SourceFiles" + SourceFiles.length);
	Similarities = new Spring[0];
	MatchStrength = new int[0];
	MatchedWords = new String[0];

	if ((SourceFiles.length>0)&&(FileLinesConnected<SourceFiles.length)) {
		// The focus label names the source at the cursor on entry, though every source is linked.
		MatchedFocus = SourceFiles[FileLinesConnected].word;

		for (int i = 0; i<SourceFiles.length; i++) {
			for (int a=0; a<SourceFiles[i].Cloudnum; a++) {
				if (SourceFiles[i].Cloud[a].mode.equals("match")) {
					for (int b=0; b<SourceFiles[i].Cloud[a].DotNum; b++) {
						String word = SourceFiles[i].Cloud[a].Dot[b].word;
						Particle one = SourceFiles[i].Cloud[a].Dot[b].particle;
						for (int x = 0; x<SourceFiles.length; x++) {
							if (x!= i) {
								for (int ii=0; ii<SourceFiles[x].Cloudnum; ii++) {
									for (int iii=0; iii<SourceFiles[x].Cloud[ii].DotNum; iii++) {
										if (word.equals(SourceFiles[x].Cloud[ii].Dot[iii].word)) {
											Particle two = SourceFiles[x].Cloud[ii].Dot[iii].particle;
											int SpringStrength = SourceFiles[i].Cloud[a].Dot[b].frequency + SourceFiles[x].Cloud[ii].Dot[iii].frequency;

											// Permission: Have we done this already?
											okToMakeSpring = true;

											// The reverse pair comes up when the outer loop later
											// reaches the other source, so both directions are
											// checked.
											for (int q=0; q<Similarities.length; q++) {
												Spring Connector = Similarities[q];
												Particle ExisitngParticleOne = Connector.getOneEnd();
												Particle ExisitngParticleTwo = Connector.getTheOtherEnd();
												if ((one==ExisitngParticleOne)&&(two==ExisitngParticleTwo)||(one==ExisitngParticleTwo)&&(two==ExisitngParticleOne)) {
													okToMakeSpring = false;
												}
											} // for q

											if (okToMakeSpring==true) {
												physics.makeSpring(one, two, 0, 0, 0);
												int lastSpring = physics.numberOfSprings();
												Spring temp = physics.getSpring(lastSpring-1);
												Similarities = (Spring[])append(Similarities, temp);
												MatchStrength =  append(MatchStrength, SpringStrength/2);
												if (find(word, MatchedWords)==false) {
													MatchedWords = append(MatchedWords, word );
												}
												okToMakeSpring = false;
											} // okToMakeSpring
										} // found correspondence
									} // iii words
								} // ii
							} // x != lineconnect
						} // x source
					} // b cloud numb
				}// mode is match
			} //a dotnum
			FileLinesConnected++;
		} // i sourcefiles
	}// if correct sizes
}








/**
 * controlP5 calls the sketch method named like each controller, so renaming a control means
 * renaming its handler. Controls stack 40 px apart from 360 px above the bottom and stay hidden
 * until the intro ends.
 */
public void SetupInterface() {
	smooth();
	frameRate(24);
	strokeWeight(2);
	ellipseMode(CENTER);
	controlP5 = new ControlP5(this);
	controlP5.hide();
	url = controlP5.addTextfield("url", 20, height-360, 170, 20);
	url.setLabel("Enter a URL ( www... )");
	LoadFile   = controlP5.addBang("LoadFile", 20, height-320, 20, 15);
	LoadFile.setLabel("Import single txt");
	LoadUrlFile   = controlP5.addBang("LoadUrlFile", 20, height-280, 20, 15);
	LoadUrlFile.setLabel("Import Url list");
	AggregateURLS  = controlP5.addBang("AggregateURLS", 20, height-240, 20, 15);
	AggregateURLS.setLabel("Aggregate Url list");
	LoadExample  = controlP5.addBang("LoadExample", 20, height-200, 20, 15);
	LoadExample.setLabel("Load example");
	LinksButton  = controlP5.addBang("LinksButton", 20, height-160, 20, 15);
	LinksButton.setLabel("Find matched words between texts");
	ClearButton  = controlP5.addBang("ClearButton", 20, height-120, 20, 15);
	ClearButton.setLabel("Clear and reset");
	ExportButton = controlP5.addBang("ExportButton", 20, height-80, 20, 15);
	ExportButton.setLabel("Export PDF");

	controlP5.setColorBackground(color(255));
	controlP5.setColorForeground(color(71, 70, 108));
	controlP5.setColorValue(color(130));
	controlP5.setColorLabel(color(0, 0, 0));
	controlP5.setColorActive(color(255, 100, 60));

	a   = loadImage("affect.png");
	christian = loadImage("jordan.png");
	theText  = loadImage("text.png");
	// The help button uses the same image for its idle, hover and pressed states.
	help = new ImageButtons(15, 15, 100, 20, a, a, a);
}

// Catch input from URL Textbox
public void url(String input) {
	if (Catchurl==true) {
		String u = "http://"+input;
		println(u);
		loading = true;
		LoadURL(u);
	} else {
		Catchurl=true;
	}
}

public void LoadFile() {
	if (CatchLoadFile==true) {
		// Opens the chooser only while none is flagged open.
		if (FilechooserIsOpen==false) {
			launchChooser();
		}
	} else {
		CatchLoadFile=true;
	}
}

public void LoadUrlFile() {
	if (CatchLoadUrlFile==true) {
		// Loads each URL of the chosen list as its own text.
		if (launchUrlChooserIsOpen==false) {
			launchUrlChooser();
		}
	} else {
		CatchLoadUrlFile=true;
	}
}

public void AggregateURLS() {
	if (CatchAggregateURLS==true) {
		// Merges every URL of the chosen list into one text; shares the URL-list open flag.
		if (launchUrlChooserIsOpen==false) {
			AggregateURLSChooser();
		}
	} else {
		CatchAggregateURLS=true;
	}
}

// Catch input from Example Button
public void LoadExample() {
	if (CatchLoadExample==true) {
		increaseSource();
		// The example file is read through loadStrings and listed under the name example.
		SourceFiles[SourceFiles.length-1].launchExample("example.txt", "example");
		LoadedTextDocuments = append(LoadedTextDocuments, "example" );
	} else {
		CatchLoadExample=true;
	}
}

// Catch input from Clverconnect Button
public void LinksButton() {
	if (CatchLinksButton==true) {
		ClverConnect();
	} else {
		CatchLinksButton=true;
	}
}


public void ClearButton() {
	if (CatchClearButton==true) {
		reset();
	} else {
		CatchClearButton=true;
	}
}

// Catch input from PDF Export Button
public void ExportButton() {
	if (CatchExportButton==true) {
		MakePDF();
	} else {
		CatchExportButton=true;
	}
}

/**
 * Starts recording the drawing to a PDF named from the hour, minute, second, day, month and year
 * without zero padding; normal() ends the recording after the frame.
 */
public void MakePDF() {
	String filename = "Affect "+hour()+"."+minute()+"."+second()+" "+day()+":"+month()+":"+year()+".pdf";
	beginRecord(PDF, filename);
	println("PDF created: "+filename);
}

/**
 * After ReloadInterval ms, exports a PDF, clears all texts and links, recreates the anchor,
 * reloads each listed name through LoadURL, and restarts the timer.
 */
public void IntervalTimeCheck() {

	if (myTimer.millis()>ReloadInterval) {
		MakePDF();
		println("reloading");
		physics.clear();
		SourceFiles = new Source[0];
		Similarities = new Spring[0];
		CloudConnectors = new Spring[0];
		MatchStrength = new int[0];
		MatchedWords = new String[0];
		SourceFilesConnected = 0;
		FileLinesConnected = 0;
		physics.makeParticle();
		centroid.setValue(0, 0, 1);

		// The list is emptied first because each successful LoadURL appends its name again;
		// otherwise every reload would double it.
		String[] templist = LoadedTextDocuments;
		LoadedTextDocuments = new String[ 0 ];
		LoadUrlList(templist);
		myTimer.resetTime();
	}
}

/**
 * Runs after popMatrix, so everything here is drawn in screen coordinates.
 */
public void UpdateInterface() {
	if (IntervalReload==true) {
		IntervalTimeCheck();
	}
	Display();

	help.update();
	help.display();
	// The help text image shows only while the mouse is over the help button.
	if (help.over) {
		image(theText, 15, 45-16);
	}
}

// Loads each URL of the list as its own text
public void LoadUrlList(String[] u) {
	for (int i=0; i<u.length; i++) {
		println(u[i]);
		LoadURL(u[i]);
	}
}

/**
 * Blank for the first 16 frames, then fades both images in as the tint alpha rises by 1 per frame;
 * a click or the 150th frame ends it, so alpha reaches at most 133. The 15 ms delay lengthens each
 * intro frame.
 */
public void Intro() {
	if (mousePressed == true) {
		firstRun = false;
		controlP5.show();
	}
	if (IntroCounter>15) {
		tint(255, mytint);
		image(a, width/2-a.width/2, height/2-a.height/2-15);
		image(christian, width/2-christian.width/2, height/2-christian.height/2+15);
		mytint++;
		noTint();
	}
	IntroCounter++;
	delay(15);
	if (firstRun==true) {
		if (IntroCounter==150) {
			background(255);
			firstRun = false;
			controlP5.show();
		}
	}
}

// Loads the contents of the URL
public void LoadURL(String clean) {
	URL url=null;
	boolean success = false;
	String[] lines = new String[ 0 ];
	try {
		url = new URL(clean);
		if(url!=null) {
			lines=loadStrings(url.openStream());
			if (lines!=null) success=true;
		}
		if(success==true) { // load into new source node
			increaseSource();
			SourceFiles[SourceFiles.length-1].URLReceive(clean, lines);
			LoadedTextDocuments = append(LoadedTextDocuments, clean );
			loading = false;
		}
	}
	catch(Exception e) {
		println("URL error"+e);
		success=false;
		loading = false;
	}
}

/**
 * Fetches each URL of the list, joins all pages into one space-separated string, splits it on
 * whitespace and gives the tokens to one new Source named after the list file. Failed URLs are
 * printed and skipped; if all fail, a Source is still added with no words.
 */
public void AggregateURLFile(String filename, String[] clean) {
	URL url=null;
	boolean success = false;
	String[] lines = new String[ 0 ];
	String[] aggregate = new String[ 0 ];
	for (int i=0; i<clean.length; i++) {
		try {
			url = new URL(clean[i]);
			if(url!=null) {
				lines=loadStrings(url.openStream());
				if (lines!=null) success=true;
			}
			if(success==true) { // load into new source node
				aggregate = append(aggregate, join(lines, " "));
			}
		}
		catch(Exception e) {
			println("URL error"+e);
			success=false;
			loading = false;
		}
	}
	String[] temp = splitTokens(join(aggregate, " "));
	increaseSource();
	SourceFiles[SourceFiles.length-1].URLReceive(filename, temp);
	LoadedTextDocuments = append(LoadedTextDocuments, filename );
	loading = false;
}


public void LoadingAnim() {
	textFont(font, 32);
	text("Loading", 100, 100);
}

/**
 * Left column: count and each loaded name, 10 px apart from y 80. Right column, only while links
 * exist: the focus name in red, turned a quarter turn, and each matched word.
 */
public void Display() {
	int size = LoadedTextDocuments.length;
	if (size>0) {
		fill(140);
		textFont(font, 10);
		text(size+" Texts Loaded:", 20, 60);
		textFont(font, 8);
		for (int i=0; i<LoadedTextDocuments.length; i++) {
			text(LoadedTextDocuments[i], 20, 80+(i*10));
		}
	}
	if (MatchedWords.length>0) {
		fill(140);
		textFont(font, 10);
		text("Focus on:", width-140, 60);
		fill(255, 100, 100);
		pushMatrix();
		translate(width-140, 80);
		rotate(HALF_PI);
		text(MatchedFocus, 0, 0);
		popMatrix();
		fill(140);
		textFont(font, 8);
		for (int i=0; i<MatchedWords.length; i++) {
			text(MatchedWords[i], width-120, 80+(i*10));
		}
	}
}

public void LoadingText() {
	fill(150);
	textFont(font, 10);
	text(" Loading:", 20, 100);
}

// Opens a file chooser (and then loads the data into an array).
public void launchChooser() {
	// The dialog runs on the Swing event thread, and the load under the sketch's lock (see
	// handleDraw). Only names ending in .txt, .htm or .html, in any case, are loaded.
	SwingUtilities.invokeLater(new Runnable() {
		public final void run() {
			try {
				JFileChooser openChooser = new JFileChooser();

				// Show the dialog; wait until the dialog returns a value.
				int result = openChooser.showOpenDialog(null);

				// If a file was selected, check its extension and load it.
				if (result == JFileChooser.APPROVE_OPTION) {
					File file = openChooser.getSelectedFile();
					String testname = file.getName();
					testname = testname.toLowerCase();
					if (testname.endsWith(".txt")||testname.endsWith(".htm")||testname.endsWith(".html")) {
						String filename= file.getName();
						// Only the state change takes the lock; the dialog runs without it, so
						// frames keep drawing while it is open.
						synchronized (Affect_Browser.this) {
							increaseSource();

							SourceFiles[SourceFiles.length-1].fielOpen(filename, file);
							LoadedTextDocuments = append(LoadedTextDocuments, filename );
						}
					} else {
						FilechooserIsOpen= false;
					}
				} else {
					println("Open command cancelled by user.");
					FilechooserIsOpen = false;
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	);
}


// Opens a chooser for a list of URLs and merges their contents into one text
public void AggregateURLSChooser() {
	SwingUtilities.invokeLater(new Runnable() {
		public final void run() {
			try {
				JFileChooser openChooser = new JFileChooser();

				// Show the dialog; wait until the dialog returns a value.
				int result = openChooser.showOpenDialog(null);

				// If a file was selected, check its extension and load it.
				if (result == JFileChooser.APPROVE_OPTION) {
					File file = openChooser.getSelectedFile();
					String testname = file.getName();
					testname = testname.toLowerCase();
					if (testname.endsWith(".txt")||testname.endsWith(".htm")||testname.endsWith(".html")) {
						String filename= file.getName();
						// The list file is read before the lock is taken; the fetches inside
						// AggregateURLFile run under it, so drawing pauses until all pages are in.
						String[] aggregate = loadStrings(file);
						synchronized (Affect_Browser.this) {
							AggregateURLFile(filename, aggregate); // function above
						}
					} else {
						launchUrlChooserIsOpen= false;
					}
				} else {
					println("Open command cancelled by user.");
					launchUrlChooserIsOpen = false;
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	);
}

// Opens a chooser for a list of URLs and loads each one as its own text
public void launchUrlChooser() {
	SwingUtilities.invokeLater(new Runnable() {
		public final void run() {
			try {
				JFileChooser openChooser = new JFileChooser();

				// Show the dialog; wait until the dialog returns a value.
				int result = openChooser.showOpenDialog(null);

				// If a file was selected, check its extension and load it.
				if (result == JFileChooser.APPROVE_OPTION) {
					File file = openChooser.getSelectedFile();
					String testname = file.getName();
					testname = testname.toLowerCase();
					if (testname.endsWith(".txt")||testname.endsWith(".htm")||testname.endsWith(".html")) {
						// Each line of the chosen file is taken as one URL.
						String[] templist=loadStrings(file);
						synchronized (Affect_Browser.this) {
							// LoadUrlList fetches every URL while holding the lock, so frames wait
							// until the whole list is done.
							LoadUrlList(templist);
						}

					} else {
						launchUrlChooserIsOpen= false;
					}
				} else {
					println("Open command cancelled by user.");
					launchUrlChooserIsOpen = false;
				}
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	);
}




/**
 * ';' prints the link count, '§' toggles interval reload, '`' toggles debug mode and dumps state,
 * '.' and ',' change the zoom margin, space resets margin and pan, arrows pan through North and
 * South, and the '=' key code runs ConsensusWords.
 */
public void keyPressed() {

	if (key == ';') {
		println("Similarities: "+Similarities.length);
		println(okToMakeSpring);
	} else if (key == '§') {
		if (IntervalReload==false) {
			IntervalReload=true;
		} else {
			IntervalReload=false;
		}
		println("IntervalReload: "+IntervalReload);
	} else if (key == '`') {
		if (DebugMode==false) {
			DebugMode=true;
		} else {
			DebugMode=false;
		}
		println("DebugMode: "+DebugMode);
		printIt();
	} else if (key == '.') {
		// A smaller margin raises the zoom: a 200-unit-wide network on a 1280 px screen gets
		// 1280/700 ≈ 1.83 at 500 and 1280/670 ≈ 1.91 at 470.
		DistanceToEdge-=30;
	} else if (key == ',') {
		DistanceToEdge+=30;
	} else if (key == ' ') {
		DistanceToEdge=InitalDistanceToEdge;
		North=1;
		South=1;
	} else if (keyCode == UP) {
		South+=30;
	} else if (keyCode == DOWN) {
		South-=30;
	} else if (keyCode == RIGHT) {
		North+=30;
	} else if (keyCode == LEFT) {
		North-=30;
	} else if (keyCode == KeyEvent.VK_EQUALS) { // +
		ConsensusWords();
	}
}


/**
 * Image button that picks its base, hover or pressed image each frame: update reads the mouse
 * through over and Button.pressed, then display draws the chosen image at its corner.
 */
class ImageButtons extends Button {
// define images
	PImage base;
	PImage roll;
	PImage down;
	PImage currentimage;

	ImageButtons (int _x, int _y, int _w, int _h, PImage _base, PImage _roll, PImage _down) {
		x = _x;
		y = _y;
		w = _w;
		h = _h;
		base = _base;
		roll = _roll;
		down = _down;
		currentimage = base;
	}

	public void update() {
		// over must run first because pressed reads the flag it sets; pressed then wins over
		// hover.
		over();
		pressed();
		if (pressed == true) {
			currentimage = down;
		} else {
			if (over) {
				currentimage = roll;
			} else {
				currentimage = base;
			}
		}
	}

	public void over() {
		if (overRect(x, y, w, h) == true) {
			over = true;
		} else {
			over = false;
		}
	}
	public void display() {
		image(currentimage, x, y);
	}
}

/**
 * Rectangle hit test and press state for image buttons; the subclass sets x, y, w and h.
 */
class Button {

	int x, y;
	int w, h;
	int basecolor, highlightcolor;
	int currentcolor;
	boolean over = false;
	boolean pressed = false;
	boolean JustPressed = false;
	boolean clicked = false;

	/**
	 * clicked is true only on the first frame of a press over the button; JustPressed remembers
	 * the press until the mouse leaves or is released.
	 */
	public void pressed() {
		if (over && mousePressed) {
			pressed = true;
			if (JustPressed == true) {
				// CLICKED = TRUE only for the first time!
				clicked = false;
			} else {
				JustPressed = true;
				clicked = true;
			}
		} else {
			pressed = false;
			JustPressed = false;
		}
	}

	/**
	 * Edges count as inside, so a 100 by 20 button at (15, 15) answers for x 15 to 115 and y 15 to
	 * 35.
	 */
	public boolean overRect(int x, int y, int width, int height) {
		if (mouseX >= x && mouseX <= x+width && mouseY >= y && mouseY <= y+height) {
			return true;
		} else {
			return false;
		}
	}
}

/**
 * Shows up to 30 stack frames in a dialog titled with the exception; any answer but OK, at index
 * 0, exits with status -1.
 */
public void handleError(Exception e, StackTraceElement[] elements) {
	StringBuffer buffer = new StringBuffer();
	for (int i=0; i<min(30, elements.length); i++) {
		buffer.append(elements[i]);
		buffer.append('\n');
	}
	if (JOptionPane.showOptionDialog(this,
	buffer+"\nContinue?", e.toString(),
	JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, null, null)!=0) {
		System.exit(-1);
	}
}



/**
 * Stopwatch counting milliseconds since construction or the last resetTime.
 */
public class Time implements Cloneable
{
  private long t;

  public Time()
  {
    t = System.currentTimeMillis();
  }

  public int millis()
  {
    return (int) (System.currentTimeMillis() - t);
  }

  public void resetTime()
  {
    t = System.currentTimeMillis();
  }

  // Clone
  public Object clone() {
     try {
        return super.clone();
     }
     catch( CloneNotSupportedException e )
     {
        // Object.clone does not throw for a class that implements Cloneable, so this branch is not
        // reached.
        return null;
     }
  }
}

// Nodes for word clud & its dots
class Cloud {
	/**
	 * Word counts of this cloud's kept words; WordArray holds them sorted with the highest count
	 * first, and Dot the first DotNum of them.
	 */
	Words Words = new Words();
	Word[] WordArray;
	Word thisword;
	String family;
	String word;
	String filename;
	String mode; // "match" or "remove"
	/**
	 * Lines of the word list file, each a keyword or two-word phrase.
	 */
	String[] raw;
	int DotNum;
	String[] SourceText;
	String CloudWords;
	float KeywordPercentage;
	String Percentage;
	Dot[] Dot;
	boolean toggle;
	Particle particle;
	int DotSize = 40;
	int FontSize = 10;
	int CloudColour;
	int CloudTextColour;
	int CloudTextLabelColour;
	int dotcolour;
	/**
	 * Cap on dots for remove clouds, which keep every word not in their list.
	 */
	int NumberOfRemoveWordsToShow = 20;
	float Textwidth;
	float PosX;
	float PosY;

	/**
	 * Order matters: load fills raw, AnalyseWords needs raw, ModeCheck needs WordArray and
	 * CreateDots needs DotNum. Each step uses the sketch's physics or font, so a Cloud can only be
	 * built after setup.
	 */
	Cloud (String wordlist, String cloudmode, int colour, int text, int textlabel, String[] words) {
		filename = wordlist;
		// Drops the four-character extension: positive.txt gives positive.
		family = filename.substring(0, filename.length()-4);
		mode = cloudmode;

		CloudColour = colour;
		dotcolour = CloudColour;
		CloudTextColour = text;
		CloudTextLabelColour = textlabel;
		SourceText = words;
		word = family;

		particle = physics.makeParticle();
		PosX = particle.position().x();
		PosY = particle.position().y();

		load();
		AnalyseWords();
		ModeCheck();
		CreateDots();
	}

	public void ModeCheck() {
		if (mode.equals("remove")) {
			// With 150 distinct words a remove cloud gets 20 dots; with 12 it gets 12.
			DotNum = min(WordArray.length, NumberOfRemoveWordsToShow); //truncates Dot cloud if smaller
		} else {
			DotNum = WordArray.length;
		}
	}

	public void load() {
		// load the word list file
		raw = loadStrings(filename);
	}

	public void AnalyseWords() {
		String[] tempWords;
		tempWords = ExamineKeywords(mode, SourceText, raw); //modes are match ||for words that are in cloud,
		Words.parseArray(tempWords);
		WordArray = Words.getSortedArray();
		// Counts kept words, repeats included, against all words: 35 matches in 1000 words show
		// 3.5%.
		KeywordPercentage = Percentage(SourceText, tempWords);
		Percentage = nf(KeywordPercentage, 1, 1)+'%';
		textFont(font, FontSize);
		// Half the label width, so the percentage can be centred on the cloud.
		Textwidth = textWidth(Percentage);
		Textwidth/=2;
	}

	public float Percentage(String[] words, String[] keywords) {
		float Percentage;
		float wordCount = words.length;
		float keywordCount = keywords.length;
		Percentage = keywordCount/wordCount*100;
		return Percentage;
	}

	/**
	* Takes a string array and compares it with the given keywords: in 'match' mode
	* keeps the words (and two-word phrases) found among the keywords, in 'remove'
	* mode discards them.
	*
	* @param mode mode of algorithm, either|| 'match' || or || 'remove' ||
	* @return String array of the kept words
	*/
	public String[] ExamineKeywords(String mode, String[] a, String[] b) {
		String[] matches = new String[0];
		// Joining with | and splitting again flattens the lines; a line that holds | becomes
		// several entries.
		String[] compare = split(join(b, "|"), "|");
		for (int i=0; i<a.length; i++) {
			if (mode.equals("match")) {
				for (int j=0; j<compare.length; j++) {
					// The word and the two-word phrase starting at it are tested against each
					// entry, so a word listed twice in the file is kept twice.
					if (a[i].equals(compare[j])) {
						matches = append(matches, a[i]);
					} else {
						// The last word has no follower, so only a single-word match is possible
						// there.
						if (i<a.length-1) {
							String twoword =  a[i] + " " + a[i+1] ;
							if (twoword.equals(compare[j])) {
								matches = append(matches, twoword);
							}
						} // if i
					}
				}
			} else if (find(a[i], compare ) == false) {
				// Each occurrence of a word absent from the list is kept, so repeats raise that
				// word's count.
				matches = append(matches, a[i]);
			}
		} // for
		return matches;
	}

	public boolean find(String needle, String[] hay) {
		for (int i=0; i<hay.length; i++) {
			if (needle.equals(hay[i])) {
				return true;
			}
		} // for
		return false;
	}

	/**
	 * Dots take the first DotNum words by count, with the first letter capitalised ('calm' becomes
	 * 'Calm'), repel every particle, hang on a spring from the cloud, and start within half a unit
	 * of it.
	 */
	public void CreateDots() {
		Dot = new Dot[DotNum]; // truncating the number of dots to show (only in remove versions)

		for (int i=0; i<DotNum; i++) {
			String rawword = WordArray[i].getWord();
			String reststring = rawword.substring(1);
			String firstletter = rawword.substring(0, 1).toUpperCase();
			String word = firstletter+reststring;
			Dot[i] = new Dot(family, word, WordArray[i].getCount(), CloudColour, CloudTextColour);
			// Repulsion grows with frequency: a word seen 3 times pushes with 3000.
			addSpacersToNode(Dot[i].particle, particle, Dot[i].frequency*DotSpacer );
			makeEdgeBetween(Dot[i].particle, particle, DotRestlength, DotStrength, DotDamping+DotDampingMultiplier*Dot[i].frequency);
			Dot[i].particle.position().set(particle.position().x()+random(-0.5f, 0.5f), particle.position().y()+random(-0.5f, 0.5f), 0);
		}
	}

	public void Update() {
		PosX = particle.position().x();
		PosY = particle.position().y();
		// Clouds without dots draw nothing; match clouds also print their percentage.
		if (DotNum>0) {
			DrawDot();
			if (mode.equals("match")) {
				DrawDotText();
			}
			UpdateDots();
		}
	}

	public void DrawDot() {
		fill(CloudColour);
		ellipse(PosX, PosY, DotSize, DotSize);
	}

	public void DrawDotText() {
		fill(CloudTextLabelColour);
		textFont(font, FontSize);
		text(Percentage, PosX-Textwidth, PosY+3);
	}

	/**
	 * All discs are drawn before all labels so no disc covers a word; DrawDot also refreshes the
	 * position DrawText uses.
	 */
	public void UpdateDots() {
		for (int b=0; b<DotNum; b++) {
			Dot[b].DrawDot();
		}
		for (int c=0; c<DotNum; c++) {
			Dot[c].DrawText();
		}
	}
}

/**
 * A word of a cloud, drawn as a translucent disc sized by its frequency, with its own particle in
 * the sketch's physics.
 */
class Dot {
	String family;
	String word;
	int frequency;
	int DotSize;
	int FontSize;
	float Textwidth;
	Particle particle;
	int dotcolour;
	float transparency;
	int textcolour;
	float PosX;
	float PosY;
	int sizeMultiplier = 8;
	int MinimumFontSize = 6;
	int MinimumDotSize = 36;

	Dot (String family, String word, int frequency, int colour, int textcolour) {
		this.family = family;
		this.word = word;
		this.frequency = frequency;
		// Opacity rises 10 per occurrence from 40: 1 gives 50, and 22 or more clamps at 255.
		transparency = 10*this.frequency+40;
		if (transparency>255) {
			transparency=255;
		}
		dotcolour = color((colour>>16) &0xFF, (colour>>8) &0xFF, colour&0xFF, transparency); // isolate the R G B from the source
		this.textcolour = textcolour;
		// Disc and font scale with frequency: 3 gives a 60 px disc and 9 pt text.
		DotSize = this.frequency*sizeMultiplier+MinimumDotSize;
		FontSize =  this.frequency+MinimumFontSize;
		textFont(font, FontSize);
		// Measured at this dot's font size before the font changes for the next item.
		Textwidth = textWidth(this.word);
		Textwidth/=2;
		particle = physics.makeParticle();  // nodes for the wordlist
		PosX = particle.position().x();
		PosY = particle.position().y();
	}

	public void DrawDot() {
		PosX = particle.position().x();
		PosY = particle.position().y();
		fill(dotcolour);
		ellipse(PosX, PosY, DotSize, DotSize);
	}

	public void DrawText() {
		fill(textcolour);
		textFont(font, FontSize);
		text(word, PosX-Textwidth, PosY+2);
	}
}

/**
 * Suffix-stripping stemmer: stem returns a message string for empty or non-letter input, then
 * passes the word through steps 1a to 5b, each of which removes or replaces one suffix when the
 * measure from stringMeasure is large enough.
 */
public class PorterStemmer
{
	public String stem(String term)
	{
		if (term.length()>0)
		{
			char[] w = term.toCharArray();
			for (int i=0;i<w.length;i++)
			{
				if (!Character.isLetter(w[i]))
				{
					// Any digit, space or punctuation mark rejects the whole term, returned as
					// this message rather than a stem.
					return "Invalid term";
				}
			}

			// Innermost call first: step1a runs first and step5b last.
			return step5b(step5a(step4(step3(step2(step1c(step1b(step1a(term))))))));
		}
		else
		{
			return "No term entered";
		}
	}

	/**
	 * Plural endings: caresses to caress, ponies to poni, caress unchanged, cats to cat.
	 */
	protected String step1a(String word)
	{
		if (word.endsWith("sses"))
		{
			return word.substring(0, word.length() - 2);
		}

		else if (word.endsWith("ies"))
		{
		   return word.substring(0, word.length() - 2);
		}

	   else if (word.endsWith("ss"))
	   {
		   return word;
	   }

	   else if (word.endsWith("s"))
	   {
		   return word.substring(0, word.length() - 1);
	   }

	   return word;
	}

	/**
	 * eed loses its d only when the rest has a measure above 0: agreed to agree, feed unchanged.
	 * ed or ing is removed only if the stem holds a vowel, then step1b2 repairs the result.
	 */
	protected String step1b(String word)
	 {
		 boolean secondOrThirdRuleUsed = false;
		 if (word.endsWith("eed"))
		 {
			int VC = stringMeasure(word.substring(0, word.length() - 3));
			if (VC > 0)
			{
			   return word.substring(0, word.length() - 1);
			}
			else
			{
			   return word;
			}
		 }

		 else if (word.endsWith("ed"))
		 {
			String stem = word.substring(0, word.length() - 2);
			if (containsVowel(stem))
			{
				secondOrThirdRuleUsed = true;
			    word = stem;
			}
		 }

		 else if (word.endsWith("ing"))
		 {
			String stem = word.substring(0, word.length() -3);
			if (containsVowel(stem))
			{
				secondOrThirdRuleUsed = true;
				word = stem;
			}
		 }

		 if (secondOrThirdRuleUsed)
		 {
			return step1b2(word);
		 }

		 return word;
	 }

	/**
	 * hopp from hopping loses a letter and becomes hop; fil from filing has measure 1 and a
	 * consonant-vowel-consonant ending, so it becomes file.
	 */
	protected String step1b2(String word)
	{
		if (word.endsWith("at") || word.endsWith("bl") || word.endsWith("iz"))
		{
			return word + "e";
		}
 
		else if (endsWithDoubleConsonent(word) && !(word.endsWith("l") || word.endsWith("s") || word.endsWith("z")))
		{
		   return word.substring(0, word.length() - 1);
		}

		else if (stringMeasure(word) == 1 && endsWithCVC(word))
		{
		   return word + "e";
		}
		else
		{
		   return word;
		}
	}

	/**
	 * happy becomes happi; sky stays, because sk holds no vowel.
	 */
	protected String step1c(String term)
	{
		if (term.endsWith("y"))
		{
		   String stem = term.substring(0, term.length() - 1);
			if (containsVowel(stem))
			{
			   term = stem + "i";
			}
		}

		return term;
	}

	/**
	 * relational: relat has measure 2, so it becomes relate; organization becomes organize.
	 */
	protected String step2(String term)
	{
		if (term.endsWith("ational") && stringMeasure(term.substring(0, term.length() - 5)) > 0)
		{
			return term.substring(0, term.length() - 5) + "e";
		}

		else if (term.endsWith("tional") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			 return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("enci") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			return term.substring(0, term.length() - 1) + "e";
		}

		else if (term.endsWith("anci") && stringMeasure(term.substring(0, term.length() - 1)) > 0)
		{
			return term.substring(0, term.length() - 1) + "e";
		}

		else if (term.endsWith("izer") && stringMeasure(term.substring(0, term.length() - 1)) > 0)
		{
			return term.substring(0, term.length() - 1);
		}

		else if (term.endsWith("abli") && stringMeasure(term.substring(0, term.length() - 1)) > 0)
		{
			return term.substring(0, term.length() - 1) + "e";
		}

		else if (term.endsWith("alli") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("entli") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("eli") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ousli") && stringMeasure(term.substring(0, term.length() - 2))> 0)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ization") && stringMeasure(term.substring(0, term.length() - 5)) > 0)
		{
			return term.substring(0, term.length() - 5) + "e";
		}

		else if (term.endsWith("ation") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
			return term.substring(0, term.length() - 3) + "e";
		}

		else if (term.endsWith("ator") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
			return  term.substring(0, term.length() - 2) + "e";
		}

		else if (term.endsWith("alism") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
			return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("iveness") && stringMeasure(term.substring(0, term.length() - 4)) > 0)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("fulness") && stringMeasure(term.substring(0, term.length() - 4)) > 0)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("ousness") && stringMeasure(term.substring(0, term.length() - 4)) > 0)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("aliti") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
			return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("iviti") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
			return term.substring(0, term.length() - 3) + "e";
		}

		else if (term.endsWith("biliti") && stringMeasure(term.substring(0, term.length() - 5)) > 0)
		{
			return term.substring(0, term.length() - 5) + "le";
		}

		  return term;
	}

	/**
	 * hopeful loses ful and goodness loses ness, since hope and good each have measure 1.
	 */
	protected String step3(String term)
	{
		if (term.endsWith("icate") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
		  return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ative") && stringMeasure(term.substring(0, term.length() - 5)) > 0)
		{
		   return term.substring(0, term.length() - 5);
		}

		else if (term.endsWith("alize") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
		   return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("iciti") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
		   return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ical") && stringMeasure(term.substring(0, term.length() - 2)) > 0)
		{
		   return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ful") && stringMeasure(term.substring(0, term.length() - 3)) > 0)
		{
		   return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ness") && stringMeasure(term.substring(0, term.length() - 4)) > 0)
		{
		   return term.substring(0, term.length() - 4);
		}

		return term;
	}

	/**
	 * Needs measure above 1: adjustable has stem adjust of measure 2 and becomes adjust. ement is
	 * tested before ment and ment before ent, so the longest of these suffixes is tried first.
	 */
	protected String step4(String term)
	{
		if (term.endsWith("al") && stringMeasure(term.substring(0, term.length() - 2)) > 1)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ance") && stringMeasure(term.substring(0, term.length() - 4)) > 1)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("ence") && stringMeasure(term.substring(0, term.length() - 4)) > 1)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("er") && stringMeasure(term.substring(0, term.length() - 2)) > 1)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ic") && stringMeasure(term.substring(0, term.length() - 2)) > 1)
		{
			 return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("able") && stringMeasure(term.substring(0, term.length() - 4)) > 1)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("ible") && stringMeasure(term.substring(0, term.length() - 4)) > 1)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("ant") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ement") && stringMeasure(term.substring(0, term.length() - 5)) > 1)
		{
			return term.substring(0, term.length() - 5);
		}

		else if (term.endsWith("ment") && stringMeasure(term.substring(0, term.length() - 4)) > 1)
		{
			return term.substring(0, term.length() - 4);
		}

		else if (term.endsWith("ent") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return term.substring(0, term.length() - 3);
		}

		else if ((term.endsWith("sion") || term.endsWith("tion")) && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ou") && stringMeasure(term.substring(0, term.length() - 2)) > 1)
		{
			return term.substring(0, term.length() - 2);
		}

		else if (term.endsWith("ism") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ate") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return  term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("iti") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return  term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ous") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return  term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ive") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return  term.substring(0, term.length() - 3);
		}

		else if (term.endsWith("ize") && stringMeasure(term.substring(0, term.length() - 3)) > 1)
		{
			return  term.substring(0, term.length() - 3);
		}

		return term;
	}

	/**
	 * Drops a final e when the rest has measure above 1 (probate to probat) or measure 1 without a
	 * consonant-vowel-consonant ending (cease to ceas).
	 */
	protected String step5a(String term)
	{
		if (stringMeasure(term.substring(0, term.length() - 1)) > 1 && term.endsWith("e"))
		{
			return term.substring(0, term.length() - 1);
		}

		else if ((stringMeasure(term.substring(0, term.length() - 1)) == 1 && !endsWithCVC(term.substring(0, term.length() - 1))) && 
		term.endsWith("e"))
		{
			return term.substring(0, term.length() - 1);
		}

		return term;
	}

	protected String step5b(String term)
		{
		// controll becomes control, because control has measure 2.
		if (term.endsWith("l") && endsWithDoubleConsonent(term) && stringMeasure(term.substring(0, term.length() - 1)) > 1)
		{
			 return term.substring(0, term.length() - 1);
		}

		return term;
	}

	protected boolean endsWithS(String word)
	{
		return word.endsWith("s");
	}

	/**
	 * A y anywhere counts as a vowel here, though isVowel knows only a, e, i, o and u.
	 */
	protected boolean containsVowel(String word)
	{
		char[] w = word.toCharArray();
		
		for (int i=0;i<w.length;i++)
		{
			if (isVowel(w[i]))
			{
				return true;
			}
		}

		if (word.indexOf('y') > -1)
		{
			return true;
		}

		return false;
	}

	public boolean isVowel(char c)
	{
		boolean isVowel = false;
		if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u')
		{
			isVowel = true;
		}

		return isVowel;
	}

	/**
	 * Same last two letters, neither a vowel nor y: hopp and fall yes, feed no. The word needs at
	 * least two characters.
	 */
	protected boolean endsWithDoubleConsonent(String word)
	{
		if (word.charAt(word.length() -1) == word.charAt(word.length() -2) && !containsVowel(word.substring(word.length() -2)))
		{
			return true;
		}

		return false;
	}

	/**
	 * Counts vowel-to-consonant changes: tree 0, trouble 1, troubles 2.
	 */
	protected int stringMeasure(String word)
	{
		int VC = 0;
		boolean precedingLetterIsVowel = false;
		char[] w = word.toCharArray();

		for (int i=0;i<w.length;i++)
		{
			if (isVowel(w[i]))
			{
				precedingLetterIsVowel = true;
			}
			else if (precedingLetterIsVowel)
			{
				precedingLetterIsVowel = false;
				VC++;
			}
		}

		return VC;
	}

	/**
	 * True when the word ends consonant, vowel, consonant and the last letter is not w, x or y:
	 * hop yes, snow no; words under three letters give false.
	 */
	protected boolean endsWithCVC(String word)
	 {
		 if (word.length() >= 3)
		 {
			 char one = word.charAt(word.length() -1);
			 char two = word.charAt(word.length() -2);
			 char three = word.charAt(word.length() -3);

			if (one == 'w' || one == 'x' || one == 'y')
			{
				return false;
			}

			else if (isVowel(one))
			{
			   return false;
			}

			else if (!isVowel(two))
			{
			   return false;
			}

			else if (isVowel(three))
			{
			   return false;
			}
			else
			{
			   return true;
			}
		 }

	  return false;
	}
}

// A single word and its associated count.
class Word implements Comparable{
  private String txt;
  /**
   * A Word is made on its word's first occurrence, so it starts at 1.
   */
  private int count=1;

  Word(String ntxt){txt=ntxt;}

  public String getWord()
  {
	return txt;
  }

  public int getCount()
  {
	return count;
  }

  public void incrementCount() {
    ++count;
  }

  public void decrementCount() {
    --count;
  }

  public int compareTo(Object o) {
    // Reversed so Arrays.sort puts the most frequent word first: counts 5 against 2 give 2 - 5 =
    // -3.
    return ((Word)o).getCount()-count;
  }

}


// List of Words & counts.
class Words{
  /**
   * Maps each word's text to its Word counter.
   */
  Hashtable words;

  Words(){
    words=new java.util.Hashtable();
  }

  public void parseArray(String[] srcArray)
  {
    for (int i=0; i<srcArray.length;i++)
    {
      addWord(srcArray[i]);
    }
  }

  public void parseText(String src)
  {
    // Splits on whitespace only, so punctuation stays attached to words.
    StringTokenizer tokenizer=new StringTokenizer(src);

    while(tokenizer.hasMoreTokens()) {
      addWord(tokenizer.nextToken());
    }
  }

  private void addWord(String newWord) {
    // A first sight stores a new Word at count 1; later sights increment it.
    Object o=words.get(newWord);
    if (o==null)  {
      words.put(newWord,new Word(newWord));
    } else {
      Word tempWord=(Word) o;
      tempWord.incrementCount();
    }
  }

  public int getCountForAWord(String newWord) {
    Object o=words.get(newWord);
    if (o==null)  {
      return 0;
    } else {
      Word tempWord=(Word) o;
      return tempWord.getCount();
    }
  }

  public Word[] getSortedArray() {
    // Words with equal counts keep whatever order the table returned them in.
    Word[] entities=(Word[]) words.values().toArray(new Word[0]);
    Arrays.sort(entities);
    return entities;
  }

}
// Nodes for text(s)
class Source {
	String method;
	String url;
	/**
	 * Label drawn at the node and used as the focus name.
	 */
	String word;
	int DotSize = 20;
	int FontSize = 10;
	String[] Text;
	String[] CloudTexts;
	String[] temp;
	float Textwidth;
	float AffectPercentage;
	boolean toggle;
	boolean loaded;
	Particle particle;
	/**
	 * Set only after all three clouds exist and are connected; normal() steps the physics only
	 * when every Source has it.
	 */
	boolean Loaded;
	Cloud[] Cloud;
	int Cloudnum;
	float PosX;
	float PosY;

	Source () {
		// Needs anchor particle 0. The particle repels every existing particle with WorldSpacer,
		// springs to the anchor, and starts at a random point within 5 units of it.
		particle = physics.makeParticle();
		PosX = particle.position().x();
		PosY = particle.position().y();
		addSpacersToNode(particle, physics.getParticle(0), WorldSpacer);
		makeEdgeBetween(particle, physics.getParticle(0), WorldRestlength, WorldStrength, WorldDamping);
		particle.position().set(physics.getParticle(0).position().x()+random(-5, 5), physics.getParticle(0).position().y()+random(-5, 5), 0);
		Text = null;
		Loaded = false;
	}

	public void launchExample(String filename, String word) {
		// Reads the example file and labels the node with the given word.
		Text = loadStrings(filename);
		this.word = word;
		Trigger();
	}

	public void URLReceive(String word, String[] lines) {
		this.word = word;
		// Takes lines already fetched by the caller and labels the node with the given name.
		Text = lines;
		GetTextReady();
		MakeClouds();
	}

	public void fielOpen(String filename, File file) {
		// Drops the last four characters: notes.txt gives notes.
		word = filename.substring(0, filename.length()-4);
		Text = loadStrings(file);
		Trigger();
	}

	public void Trigger() {
		textFont(font, 10);
		Textwidth = textWidth(word);
		Textwidth/=2;
		GetTextReady();
		MakeClouds();
		// Clears the file chooser guard once the clouds are built.
		FilechooserIsOpen = false;
	}

	// lowercases and cleans the text, then splits it into words
	public void GetTextReady() {
		// Lines are joined with spaces before lowercasing and cleaning, so words at line ends stay
		// apart and markup spanning lines is caught.
		Text = splitTokens(Regex(join(Text, " ").toLowerCase()));
		if (DebugMode) {
			saveStrings("regex"+SourceFiles.length+".txt", Text);
		}
	}

	// strips markup, entities, digits and punctuation
	public String Regex(String input) {
		// With the text on one line, the lazy .*? removes a whole script or style block, body
		// included; this must run before the tag pass, which would otherwise leave the body as
		// words.
		Matcher scripts = Pattern.compile("<(script|style)[^>]*>(.*?)<\\/(script|style)>", Pattern.CASE_INSENSITIVE).matcher(input);
		String noScripts = scripts.replaceAll(" ");

		Matcher tags = Pattern.compile("<[^>]*>").matcher(noScripts);
		String noTags = tags.replaceAll(" ");

		// Named entities go before the punctuation pass, which would remove & and ; and leave
		// their letters as words.
		Matcher entities = Pattern.compile("&quot|&amp|&lt|&OElig|&oelig|&Scaron|&scaron|&Yuml|&circ|&tilde|&ensp|&nbsp|&gt|&iexcl|&rdquo|&ldquo|&copy|&rsquo|&pound").matcher(noTags);
		String noEntities = entities.replaceAll(" ");

		Matcher numericEntities = Pattern.compile("(&#)\\d*").matcher(noEntities);
		String noNumericEntities = numericEntities.replaceAll(" ");

		Matcher digits = Pattern.compile("\\d").matcher(noNumericEntities);
		String noDigits = digits.replaceAll(" ");

		Matcher punctuation = Pattern.compile("[/?!,@+\\]\\[&*<>/.()\u00e4\u00f4\u201a\u00ac\u2020\u00a9:;\u201c\u201d\"{}\u2018\u00b7\u2019'`~=|-]").matcher(noDigits);
		// Each removal leaves a space; splitTokens later drops the runs of spaces.
		return punctuation.replaceAll(" ").replaceAll("(\\n{2})\\s*\\n+", "$1");
	}

	/**
	 * Three clouds per text: positive and negative in match mode, stopwords in remove mode.
	 * Colours vary by up to 30 per channel around red, blue and yellow, so the red channel of the
	 * first lies between 190 and 220.
	 */
	public void MakeClouds() {
		Cloudnum = 3;
		int variation = 30;
		Cloud = new Cloud[Cloudnum];
		CloudTexts = new String[Cloudnum];
		int positiveColour = color(190+random(variation), 0+random(variation), 0+random(variation));
		int positiveTextColour = color(0);
		int positiveLabelColour = color(255);
		// TextCirlce indexes clouds 0, 1 and 2 directly, so this order and count must stay.
		Cloud[0] = new Cloud("positive.txt", "match", positiveColour, positiveTextColour, positiveLabelColour, Text);
		int negativeColour = color(0+random(variation), 0+random(variation), 190+random(variation));
		int negativeTextColour = color(0);
		int negativeLabelColour = color(255);
		Cloud[1] = new Cloud("negative.txt", "match", negativeColour, negativeTextColour, negativeLabelColour, Text);
		int stopColour = color(255-random(variation), 215-random(variation), 0+random(variation));
		int stopTextColour = color(0);
		int stopLabelColour = color(255);
		Cloud[2] = new Cloud("stopwords.txt", "remove", stopColour, stopTextColour, stopLabelColour, Text);
		FinishedLoading();
	}

	public void CloudConnect() {
		for (int i=0; i<Cloudnum; i++) {
			Particle cloudParticle = Cloud[i].particle;
			// Each cloud repels every particle with CloudSpacer, springs to this Source and starts
			// within 1 unit of it; the spring just made is read back as the last one so
			// ConnectClouds can draw it.
			addSpacersToNode(cloudParticle, particle, CloudSpacer);
			makeEdgeBetween(cloudParticle, particle, CloudRestlength, CloudStrength, CloudDamping);
			cloudParticle.position().set(particle.position().x()+random(-1, 1), particle.position().y()+random(-1, 1), 0);
			int lastSpring = physics.numberOfSprings();
			Spring temp = physics.getSpring(lastSpring-1);
			CloudConnectors = (Spring[]) append(CloudConnectors, temp);
		}
	}

	public void FinishedLoading() {
		CloudConnect();
		Loaded = true;
	}

	public void Update() {
		// Unloaded sources draw nothing.
		if (Loaded) {
			TextCirlce();
			PosX = particle.position().x();
			PosY = particle.position().y();
			fill(255);
			textFont(font, 10);
			// White box behind the label, sized from Textwidth.
			rect(PosX-5, PosY-10, Textwidth+10, 16);
			fill(0);
			text(word, PosX, PosY);
			for (int i=0; i<Cloudnum; i++) {
				Cloud[i].Update();
			}
		}
	}

	// outline through the clouds of this text
	public void TextCirlce() {
		strokeWeight(2);
		stroke(0);
		noFill();
		beginShape();
		// Processing uses the first and last curveVertex only to shape the ends: with all three
		// clouds holding dots the points are 2, 0, 1, 2, 0, 1 and the visible curve closes 0 to 1
		// to 2 to 0. Clouds without dots are left out of the middle.
		curveVertex(Cloud[2].PosX, Cloud[2].PosY);
		for (int i=0; i<Cloudnum; i++) {
			if (Cloud[i].DotNum>0) {
				curveVertex(Cloud[i].PosX, Cloud[i].PosY);
			}
		}
		curveVertex(Cloud[0].PosX, Cloud[0].PosY);
		curveVertex(Cloud[1].PosX, Cloud[1].PosY);
		endShape();
		noStroke();
	}
}


/**
 * Loads one URL on its own thread into a new Source, as LoadURL does; the parent calls dispose
 * when the sketch closes, which drops the thread reference.
 */
public class ThreadThing implements Runnable {
	Thread thread;
	String u;

	public ThreadThing(PApplet theParent, String theName){
		theParent.registerDispose(this);
		u = theName;
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void run(){
		String u = this.u;
		URL url=null;
		boolean success = false;
		String[] lines = new String[ 0 ];
		int[] array = new int[3];
		try {
			url = new URL(u);
			if(url!=null) {
				lines=loadStrings(url.openStream());
				if (lines!=null) success=true;
			}
			if(success==true) { // load into new source node
				increaseSource();
				SourceFiles[SourceFiles.length-1].URLReceive(u, lines);
				LoadedTextDocuments = append(LoadedTextDocuments, u);
				loading = false;
			}
		}
		catch(Exception e) {
			// A failed load prints the error and adds no Source.
			println("URL error"+e);
			u="";
			success=false;
			loading = false;
		}
	}

	public void stop() {
		thread = null;
	}

	public void dispose() {
		stop();
	}
}

 /**
  * Properties with typed getters: the default is turned into text, passed as getProperty's
  * fallback and parsed with Processing's parse helpers, so stored and default values go through
  * the same parser.
  */
 class P5Properties extends Properties {

    public boolean getBooleanProperty(String key, boolean defaultVal) {
      return parseBoolean(this.getProperty(key, "" + defaultVal));
    }

    public int getIntProperty(String key, int defaultVal) {
      return parseInt(this.getProperty(key, "" + defaultVal));
    }

    public float getFloatProperty(String key, float defaultVal) {
      return parseFloat(this.getProperty(key, "" + defaultVal));
    }
  }

  /**
   * Entry point that starts the sketch by its class name.
   */
  static public void main(String args[]) {
    PApplet.main(new String[] { "Affect_Browser" });
  }
}
