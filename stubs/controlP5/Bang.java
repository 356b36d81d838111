// Part of the controlP5 stand-in: a button that calls the sketch's method of its name when
// pressed.
package controlP5;

public class Bang extends Controller {

	Bang(ControlP5 cp5, String name, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
	}

	void draw() {
		cp5.app.noStroke();
		cp5.app.fill(inside(cp5.app.mouseX, cp5.app.mouseY) ? cp5.colorActive : cp5.colorForeground);
		cp5.app.rect(x, y, w, h);
		drawLabel();
	}

	void pressed() {
		broadcast();
	}
}
