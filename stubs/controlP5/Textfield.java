// Part of the controlP5 stand-in: a one-line text field; Enter hands its text to the sketch's
// method of its name and clears it.
package controlP5;

import processing.core.PConstants;

public class Textfield extends Controller {

	String text = "";

	Textfield(ControlP5 cp5, String name, int x, int y, int w, int h) {
		super(cp5, name, x, y, w, h);
	}

	void draw() {
		cp5.app.stroke(cp5.focus == this ? cp5.colorActive : cp5.colorForeground);
		cp5.app.fill(cp5.colorBackground);
		cp5.app.rect(x, y, w, h);
		cp5.app.fill(cp5.colorValue);
		cp5.app.text(text, x+4, y+h/2+4);
		drawLabel();
	}

	void pressed() {
		cp5.focus = this;
	}

	void type(char key) {
		if (key == PConstants.BACKSPACE) {
			if (text.length() > 0) {
				text = text.substring(0, text.length()-1);
			}
		} else if (key == PConstants.ENTER || key == PConstants.RETURN) {
			String input = text;
			text = "";
			broadcast(input);
		} else if (key != PConstants.CODED && key >= ' ' && key != PConstants.DELETE) {
			text += key;
		}
	}
}
