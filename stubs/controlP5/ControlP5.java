// Stand-in for the controlP5 GUI library, which no registry here serves: a text field and bangs
// drawn over the sketch after its draw, each calling the sketch's public method of its name.
// Only the members the sketch calls.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {

	PApplet app;
	PFont font;
	ArrayList<Controller> controllers = new ArrayList<Controller>();
	Textfield focus;
	boolean visible = true;
	int colorBackground, colorForeground, colorValue, colorLabel, colorActive;

	public ControlP5(PApplet app) {
		this.app = app;
		font = app.createFont("SansSerif", 10);
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
		app.registerMethod("keyEvent", this);
	}

	public void hide() {
		visible = false;
	}

	public void show() {
		visible = true;
	}

	public Textfield addTextfield(String name, int x, int y, int w, int h) {
		Textfield t = new Textfield(this, name, x, y, w, h);
		add(t, "");
		return t;
	}

	public Bang addBang(String name, int x, int y, int w, int h) {
		Bang b = new Bang(this, name, x, y, w, h);
		add(b);
		return b;
	}

	// as in the library, a new controller calls its method once at once
	void add(Controller c, Object... args) {
		controllers.add(c);
		c.broadcast(args);
	}

	public void setColorBackground(int c) {
		colorBackground = c;
	}

	public void setColorForeground(int c) {
		colorForeground = c;
	}

	public void setColorValue(int c) {
		colorValue = c;
	}

	public void setColorLabel(int c) {
		colorLabel = c;
	}

	public void setColorActive(int c) {
		colorActive = c;
	}

	public void draw() {
		if (!visible) {
			return;
		}
		app.pushStyle();
		app.textFont(font);
		for (Controller c : controllers) {
			c.draw();
		}
		app.popStyle();
	}

	public void mouseEvent(MouseEvent e) {
		if (!visible || e.getAction() != MouseEvent.PRESS) {
			return;
		}
		focus = null;
		for (Controller c : controllers) {
			if (c.inside(e.getX(), e.getY())) {
				c.pressed();
			}
		}
	}

	public void keyEvent(KeyEvent e) {
		if (visible && focus != null && e.getAction() == KeyEvent.PRESS) {
			focus.type(e.getKey());
		}
	}
}
