/*
 * Shows a three-entry pause menu as a list. Select or Back first makes the game canvas the current
 * screen. Entry 0 and Back resume by calling update on the top page; entries 1 and 2 push a help
 * or settings page and repaint.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
    private Command backCommand;
    private Command selectCommand;
    private GameCanvas game;
    private Display display;

    public MainMenu(GameCanvas game) {

        super("ROMars", List.IMPLICIT);

        this.game = game;
        display = Display.getDisplay(this.game.midlet);
        backCommand = new Command("返回", Command.CANCEL, 1);
        selectCommand = new Command("选择", Command.OK, 1);

        this.append("继续游戏", null);
        this.append("帮助", null);
        this.append("选项", null);

        this.addCommand(backCommand);
        this.addCommand(selectCommand);
        this.setCommandListener(this);

    }

    public void commandAction(Command command, Displayable displayable) {
        // An implicit List reports a select action as List.SELECT_COMMAND, so both commands lead
        // to the same choice.
        if (command == selectCommand || command == List.SELECT_COMMAND) {
            // The canvas becomes current before any page is pushed, so the refresh below paints on
            // the visible screen.
            Display.getDisplay(game.midlet).setCurrent(game);
            switch (this.getSelectedIndex()) {
            case 0:
                // return to the game...
                game.topPage().update();


                break;

            case 1:
                Page page = new HelpScreen();
                game.pushPage(page);
                game.refresh();
                break;

            case 2:
                Page settings = new SettingsPage();
                game.pushPage(settings);
                game.refresh();
                break;
            default:
                break;
            }
        } else if (command == backCommand) {
            Display.getDisplay(game.midlet).setCurrent(game);
            game.topPage().update();
        }

    }

}
