/*
 * A TextView subclass with no added behaviour; its constructors only pass through, allowing use
 * from XML layouts.
 */
package talbevan.com.smartdashcam.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewCustom extends TextView {

    public TextViewCustom(Context context) {
        super(context);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
