/*
 * Battle chat screen with a text field of up to ten characters and a single-choice list of preset
 * phrases. The form handles its own Send and Back commands. Send passes the typed text to
 * GameScreen.submitMailText, or the selected preset when the field is empty. Back asks GameScreen
 * to handle menu action 31.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener
{
   private GameScreen game;

   private Command backCommand;
   private Command sendCommand;

   private TextField input = null;
   private ChoiceGroup presets;

   private static String[] PHRASES = { "快点", "给我加血", "给我加蓝", "大家好", "我离开一会儿", "我下线了，再见!", "你够狠，小子", "你太差了" };

   public ChatForm(GameScreen gc)
   {
      super("");
      this.game = gc;
      setCommandListener(this);
      buildUi();
   }

   public final void commandAction(Command command, Displayable d)
   {
      if (command == sendCommand)
      {
         String s1 = input.getString();
         // The exclusive group keeps one item selected once phrases are appended, so this index is
         // valid for PHRASES.
         int i1 = presets.getSelectedIndex();

         // empty input sends the selected preset phrase
         if (s1.length() <= 0)
            game.submitMailText(PHRASES[i1]);
         else
            game.submitMailText(s1);
      }
      else if (command == backCommand)
         game.handleMenuAction(31);
   }

   private void buildUi()
   {
      setTitle("战斗聊天");
      // Maximum size 10 with constraint 0 (ANY) limits the input to ten characters of any kind.
      input = new TextField("输入内容(10个字符以内):", "", 10, 0);
      append(input);
      // Type 1 is EXCLUSIVE, so exactly one phrase is chosen.
      presets = new ChoiceGroup("常用短语", 1);

      for (int i1 = 0; i1 < PHRASES.length; i1++)
         presets.append(PHRASES[i1], null);

      append(presets);
      // Type 2 is BACK and type 1 is SCREEN, both with priority 1.
      backCommand = new Command("返回", 2, 1);
      sendCommand = new Command("发送", 1, 1);
      addCommand(sendCommand);
      addCommand(backCommand);
   }
}
