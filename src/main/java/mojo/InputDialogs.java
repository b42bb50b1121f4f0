/*
 * Shows a modal text prompt built from an AlertDialog with one single-line EditText and returns an
 * InputCallback at once, while the dialog is still open. OK, Cancel and a back-key cancel all go
 * to one InputDialogListener, which is given the callback and the text field.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

public final class InputDialogs
{
    /**
     * Built on first use and then shared by every dialog.
     */
    private static AlphaNumericFilter inputFilter;
    
    public static InputCallback showInputDialog(String title, String message, String defaultResponse, int maxLength)
    {
        if(inputFilter == null)
            inputFilter = new AlphaNumericFilter();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.instance);
        builder.setTitle(title);
        if(message != null)
            builder.setMessage(message);
        
        InputCallback callback = new InputCallback();
        
        EditText input = new EditText(GameActivity.instance);
        
        input.setSingleLine(true);
        
        InputFilter[] filters;
        // The shared filter always sits in slot 0; a length filter is added in slot 1 only for a
        // positive maxLength, so 20 gives two filters and 0 or less gives no length limit.
        if(maxLength > 0)
        {
            filters = new InputFilter[2];
            filters[1] = new InputFilter.LengthFilter(maxLength);
        }
        else
            filters = new InputFilter[1];
        
        filters[0] = inputFilter;
        input.setFilters(filters);
        
        if(defaultResponse != null)
            input.setText(defaultResponse);
        
        builder.setView(input);
        
        // Final so the anonymous cancel listener below can reach it.
        final InputDialogListener listener = new InputDialogListener(callback, input);
        
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton("Cancel", listener);
        // Closing the dialog with the back key counts as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                listener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
            }
        });
        
        builder.show();
        
        return callback;
    }    
}
