/*
 * A small form screen. The OK button builds the result from the radio choice and the typed name,
 * and Cancel returns RESULT_CANCELED with no data. The caller starts it for a result and reads the
 * two-element String array from EXTRA_FILE_FORMAT.
 */
package com.telleRix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.norvabex.R;

import java.io.File;

/**
 * Asks how to save the scanned image: WSQ or BMP, and a file name in the app's files folder. Answers RESULT_OK
 * with EXTRA_FILE_FORMAT = { "WSQ" or "BMP", the file's absolute path }.
 */
public class SelectFileFormatActivity extends Activity
{
    public static final String EXTRA_FILE_FORMAT = "com.telleRix.FILE_FORMAT";

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.select_file_format );
        setTitle( R.string.select_file_format );

        final RadioButton wsq = findViewById( R.id.rbWsq );
        final EditText fileName = findViewById( R.id.etFileName );

        findViewById( R.id.btnOk ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v )
            {
                // Unless the WSQ button is checked, the format is BMP.
                String format = wsq.isChecked( ) ? "WSQ" : "BMP";
                String name = fileName.getText( ).toString( ).trim( );
                // A blank or all-space name keeps the screen open and shows an error on the field.
                if( name.isEmpty( ) )
                {
                    fileName.setError( getString( R.string.enter_file_name ) );
                    return;
                }
                // The extension is added only when it is missing, compared case-insensitively. For
                // example, "scan" becomes "scan.wsq", while "SCAN.WSQ" stays as typed.
                if( !name.toLowerCase( ).endsWith( "." + format.toLowerCase( ) ) )
                    name = name + "." + format.toLowerCase( );
                // This is the app-specific external files folder, the same one DownloadNewVersion
                // writes under.
                File folder = getExternalFilesDir( null );
                Intent result = new Intent( );
                // Element 0 is the format and element 1 is the full path; the file itself is not
                // created here.
                result.putExtra( EXTRA_FILE_FORMAT, new String[] { format, new File( folder, name ).getAbsolutePath( ) } );
                setResult( RESULT_OK, result );
                finish( );
            }
        } );

        findViewById( R.id.btnCancel ).setOnClickListener( new View.OnClickListener() {
            public void onClick( View v )
            {
                setResult( RESULT_CANCELED );
                finish( );
            }
        } );
    }
}
