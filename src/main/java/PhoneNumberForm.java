/*
 * Builds the phone number entry screen, prefilled from the stored number, and hands each command
 * to a CommandTask on a new thread. That task reads the field, the commands and the validation
 * rule through the static accessors.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PhoneNumberForm extends Form implements CommandListener
{
	private Command backCommand = new Command("返回", Command.EXIT, 0);
	private Command uploadCommand = new Command("上传", Command.OK, 0);
	UploadCanvas app;
	private TextField phoneField;

	public PhoneNumberForm(UploadCanvas canvas)
	{
		super("请您输入手机号码：");
		this.app = canvas;
		try{
			
			// Only an 11-character stored number replaces the default; read failures are printed
			// and the default stays.
			if(this.app.scoreStore.getMobile().length() == 11)
				this.app.scoreStore.data.mobile = this.app.scoreStore.getMobile();
			
		} catch(Exception e){
			e.printStackTrace();
		}
		this.phoneField = new TextField("手机号码:", this.app.scoreStore.data.mobile, 11, TextField.PHONENUMBER);
		buildForm();
	}
	public void buildForm()
	{
		append(this.phoneField);
		addCommand(this.backCommand);
		addCommand(this.uploadCommand);
		setCommandListener(this);
	}
	
	public static boolean isValidPhone(String phoneNum)
	{
		// True only for exactly 11 characters, each in the ASCII digit range 48 to 57. For
		// example, a 10-digit input fails the length test, and an empty string skips the loop and
		// returns false.
		boolean valid = phoneNum.length() == 11;
		char[] chars = phoneNum.toCharArray();
		for (int i = 0; i<chars.length; i++){
			System.out.println(chars[i]+";"+chars.length+"="+(int)chars[i]);
			if (chars[i] < 48 || chars[i] > 57 || chars.length != 11) {
				valid = false;
				break;
			}
			
		}
		return valid;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// A separate thread lets the UI callback return at once while the upload path runs.
		new Thread(new CommandTask(this, command)).start();
	}
	static Command getBackCommand(PhoneNumberForm form)
	{
		return form.backCommand;
	}
	static Command getUploadCommand(PhoneNumberForm form)
	{
		return form.uploadCommand;
	}
	static TextField getPhoneField(PhoneNumberForm form)
	{
		return form.phoneField;
	}
}
