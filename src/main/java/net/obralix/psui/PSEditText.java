/*
 * Vertical LinearLayout that reads hint and input-type strings from its XML attributes, builds a
 * BoxedEditLine from them, inflates that line's layout into itself and has the line fill it, so
 * the box also shows in the layout editor preview.
 */
package net.obralix.psui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.obralix.psui.line.BoxedEditLine;
import net.obralix.psui.line.EditLine;

//
// Constructs a boxed edit line, renders in layout preview.
//
public class PSEditText extends LinearLayout {
    EditLine editLine;

    public PSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation( VERTICAL );

        String hint, inputType;

        Resources.Theme theme = context.getTheme();
        TypedArray typedAttributes = theme.obtainStyledAttributes(
                attrs,
                R.styleable.PSEditText,
	        0, 0);
        try {
            typedAttributes.getString( R.styleable.PSEditText_pstitle );
            hint = typedAttributes.getString( R.styleable.PSEditText_pshint );
            inputType = typedAttributes.getString( R.styleable.PSEditText_psinputType );
        } catch( Exception e ) {
            hint = e.toString();
            inputType = null;
        } finally {
            // Recycling in finally hands the TypedArray back even when reading an attribute
            // throws.
            typedAttributes.recycle();
        }

        // String.valueOf turns a null hint into "null". A hint containing "raw" leaves the layout
        // empty and getEditLine returning null.
        if( String.valueOf(hint).contains("raw") )
            return;

        editLine = new BoxedEditLine( inputType, hint );

        LayoutInflater inflater = LayoutInflater.from( context );
        inflater.inflate( editLine.getLayout(), this );
        editLine.setAndFillView( this );
    }

    public EditLine getEditLine() {
        return editLine;
    }

}
