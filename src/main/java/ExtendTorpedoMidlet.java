import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends Wolfman {


	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	/**
	 * Taken at construction; may be null until startApp or startOriginApp records a screen.
	 */
	Displayable originCanvas  = Display.getDisplay(this).getCurrent();





	/** Creates a new instance of midlet */
	public ExtendTorpedoMidlet() {
	}

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}	

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		Displayable current = Display.getDisplay(this).getCurrent();



		if (originCanvas == advSlip) {
			
			super.startApp();
			
		} else {
			// Record the first non-null screen but the advert only once, so later resumes return to it rather
			// than to the advert.
			if (current != null && current != advSlip && originCanvas == null) {
				originCanvas = current;
			}

			if (advSlip.isStartScreen()) {
				Display.getDisplay(this).setCurrent(advSlip);
			} else {
				super.startApp();
			}
		}
	}
	
	public void startOriginApp(){
		if (originCanvas == null) {
			/* jika display pertama belum diinit, maka buat dulu display pertama*/
			super.startApp();
			// Keep the app's own first screen, not the advert, as the one to restore.
			originCanvas = Display.getDisplay(this).getCurrent();
			/* pengekangan masih dalam advertSlip*/
			// The switch to the game may not be applied yet: the game's screen is the one to restore.
			if (originCanvas == advSlip)
				originCanvas = game;
		}
		Display.getDisplay(this).setCurrent(originCanvas);
		/*jika display belum aktif, aktifkan display*/
		if (!originCanvas.isShown()) {
			super.startApp();
		}
	}

	public void destroyOriginApp() {
		destroyApp(true);
	}
}
