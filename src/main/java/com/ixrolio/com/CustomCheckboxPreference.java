/*
 * Checkbox preference whose title text wraps onto several lines instead of being held to one; each
 * constructor passes straight through to the base class.
 */
package com.ixrolio.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
        public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
                super(context, attrs, defStyle, defStyleRes);
        }


        public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
        }


        public CustomCheckboxPreference(Context context, AttributeSet attrs) {
                super(context, attrs);
        }


        public CustomCheckboxPreference(Context context) {
                super(context);
        }

        /**
         * Final, so subclasses cannot drop the multi-line title setting.
         */
        @Override
        public final void onBindViewHolder(PreferenceViewHolder holder) {
                super.onBindViewHolder(holder);

                // The title view is looked up after normal binding; a layout without it gives null
                // and the title is left as bound.
                TextView view = (TextView)holder.findViewById(android.R.id.title);

                if (view != null) {
                        view.setSingleLine(false);
                }
        }

}
