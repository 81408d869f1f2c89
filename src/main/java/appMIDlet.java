/*
 * Serves as the application entry point. It creates one GameCanvas in mode 1 on first start and
 * shows either the canvas or the name-entry form, depending on the current state. Pausing pushes
 * state 2, and each later startApp pops it, restoring the earlier history. showNameEntry builds a
 * form with a four-character text field and two commands. commandAction returns to the canvas; for
 * okCmd's label it also stores the name at GameLoop.newScoreIndex and makes state 4 current.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class appMIDlet extends MIDlet implements CommandListener {
   
   public static Display display = null;
   public static GameCanvas gameCanvas = null;
   public static Form rankForm = null;
   public static TextField nameField = null;
   public static appMIDlet midlet = null;
   public static boolean firstStart = true;
   
   public appMIDlet() {
      midlet = this;
      display = Display.getDisplay(this);
   }
   
   public void destroyApp(boolean force) throws MIDletStateChangeException {
   }
   
   public void pauseApp() {
      if (gameCanvas != null) {
         // Pushing state 2 also saves slot 1, so the pop in startApp restores the history exactly.
         gameCanvas.pushState((byte)2);
      }
   }
   
   public void startApp() throws MIDletStateChangeException {
      if (gameCanvas == null) {
         gameCanvas = new GameCanvas(1);
      }
      if (firstStart) {
         firstStart = false;
      } else {
         gameCanvas.popState();
      }
      // When the current state is 15, the saved rankForm is shown instead of the canvas.
      if (gameCanvas.peekState(false) != 15) {
         display.setCurrent(gameCanvas);
      } else {
         display.setCurrent(rankForm);
      }
   }
   
   public void commandAction(Command cmd, Displayable screen) {
      if (cmd.getLabel().equals("确定")) {
         display.setCurrent(gameCanvas);
         // The pop drops the state that was current while the form was showing, and then 4 becomes
         // current. The form fields are cleared only after the name has been read.
         gameCanvas.popState();
         gameCanvas.pushState((byte)4);
         GameLoop.highScoreNames[GameLoop.newScoreIndex] = nameField.getString();
         nameField = null;
         rankForm = null;
         System.gc();
      } else if (cmd.getLabel().equals("取消")) {
         display.setCurrent(gameCanvas);
         gameCanvas.popState();
      }
   }
   
   public final void showNameEntry() {
      rankForm = new Form("排行榜");
      Command okCmd = new Command("确定", Command.BACK, 1);
      Command cancelCmd = new Command("取消", Command.SCREEN, 2);
      // A maximum size of 4 limits the typed name to four characters.
      nameField = new TextField("请输入名字(4个):", "", 4, TextField.ANY);
      rankForm.addCommand(okCmd);
      rankForm.addCommand(cancelCmd);
      rankForm.append(nameField);
      display.setCurrent(rankForm);
      rankForm.setCommandListener(this);
   }
}
