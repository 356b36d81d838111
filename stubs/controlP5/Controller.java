// Part of the controlP5 stand-in: what the text field and the bang share.
package controlP5;

import java.lang.reflect.InvocationTargetException;

abstract class Controller {

	ControlP5 cp5;
	String name;
	String label;
	int x, y, w, h;

	Controller(ControlP5 cp5, String name, int x, int y, int w, int h) {
		this.cp5 = cp5;
		this.name = name;
		this.label = name;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	boolean inside(int mx, int my) {
		return mx >= x && mx <= x+w && my >= y && my <= y+h;
	}

	// calls the sketch's public method of this controller's name
	void broadcast(Object... args) {
		Class<?>[] types = new Class<?>[args.length];
		for (int i=0; i<args.length; i++) {
			types[i] = args[i].getClass();
		}
		try {
			cp5.app.getClass().getMethod(name, types).invoke(cp5.app, args);
		}
		catch (NoSuchMethodException e) {
			// the sketch does not listen to this controller
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		}
	}

	void drawLabel() {
		cp5.app.fill(cp5.colorLabel);
		cp5.app.text(label, x, y+h+12);
	}

	abstract void draw();

	abstract void pressed();
}
