/*
 * Runs a form command off the UI thread: Back returns to canvas 0, while Upload checks the typed
 * number, stores it, resets the upload state, shows canvas 1 and then starts the upload.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Ticker;

final class CommandTask implements Runnable
{
	private final PhoneNumberForm form;
	private final Command command;

	CommandTask(PhoneNumberForm form, Command command)
	{
		this.form = form;
		this.command = command;
	}

	public void run()
	{
		if (command == PhoneNumberForm.getBackCommand(form)) {
			form.app.showCanvas(0);
		}
		else if ((command == PhoneNumberForm.getUploadCommand(form))) {
			// The field text goes into data.mobile before it is checked, so rejected input stays
			// there as well.
			form.app.scoreStore.data.mobile = PhoneNumberForm.getPhoneField(form).getString();
			if(!PhoneNumberForm.isValidPhone(form.app.scoreStore.data.mobile)){
				form.setTicker(new Ticker("请输入正确的手机号码"));
				return;
			}
			try{
				form.app.scoreStore.setMobile(form.app.scoreStore.data.mobile);
			} catch(Exception e){}
			
			form.app.state = 1;
			form.app.progress = 0;
			form.app.pendingKey = form.app.leftKey;
			form.app.showCanvas(1);
			form.app.scoreStore.startUpload();
		}			
	}
}
