/*
 * Shows a dismissable confirmation panel from the simple_confirm_frame layout, with a title, a
 * caption and a single confirm button. Closing through the close icon or the top area only
 * dismisses it. The confirm button first runs the action given to setConfirmAction, if any, and
 * then dismisses.
 */
package ads.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESFrame;

public class ConfirmFrame extends ESFrame {
    
    private Runnable confirmAction;

	public ConfirmFrame(Context context, String title, String caption, String confirmButton) {
		super(context, R.layout.simple_confirm_frame);

		// A back press dismisses the panel, like the close icon.
		setBackActionType(ESPanel.BackActionType.DISMISS);
        
        TextView tvTitle = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
        TextView tvCaption = (TextView) findViewById(com.obvito.lib.R.id.tv_message);
        TextView tvConfirm = (TextView) findViewById(R.id.tv_button);
        tvTitle.setText(title);
        tvCaption.setText(caption);
        tvConfirm.setText(confirmButton);
        
        View.OnClickListener quit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        
        setOnClickListener(com.obvito.lib.R.id.iv_close, quit);
        setOnClickListener(com.obvito.lib.R.id.topArea, quit);
        setOnClickListener(tvConfirm, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The action is read at click time, so setConfirmAction may be called after
                // construction; with no action set, the button only dismisses.
                if (confirmAction != null) {
                    confirmAction.run();
                }
                dismiss();
            }
        });
	}
	
	public void setConfirmAction(Runnable confirmAction) {
	    this.confirmAction = confirmAction;
	}
}
