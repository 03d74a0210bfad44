/*
 * Provides a dialog preference for picking a keypad or panel command string, either from a fixed
 * list of named commands or as free text. When the dialog opens, it loads the stored string,
 * falling back to a per-key default. It preselects the list entry whose command content matches
 * that string and puts the string in an edit field. Choosing a spinner entry copies that entry's
 * command text into the field. The field's text is stored only when the dialog closes with a
 * positive result.
 */
package mpp.android;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import mpp.dsc.Commands;

public class CommandPreference extends DialogPreference {
   /**
    * Assigned in onCreateDialogView and read in onDialogClosed, which checks for null in case the
    * dialog view was never built.
    */
   private EditText commandValue;
   private Context context;

   public CommandPreference(Context context, AttributeSet attributes) {
      super(context, attributes);
      this.context = context;
   }

   /**
    * Compares the preference key with three command-key strings and returns the matching default
    * command text; any other key yields null.
    */
   private String getDefault() {
      String key = this.getKey();
      int defaultId;
      if(this.context.getString(mpp.dsc.R.string.chimeCommand).equals(key)) {
         defaultId = mpp.dsc.R.string.chimeDefault;
      } else if(this.context.getString(mpp.dsc.R.string.resetCommand).equals(key)) {
         defaultId = mpp.dsc.R.string.resetDefault;
      } else {
         if(!this.context.getString(mpp.dsc.R.string.exitCommand).equals(key)) {
            return null;
         }

         defaultId = mpp.dsc.R.string.exitDefault;
      }

      return this.context.getString(defaultId);
   }

   protected View onCreateDialogView() {
      String persistedValue = this.getPersistedString(null);
      // A blank stored value, such as "   ", counts as unset and is replaced by the key's default.
      if(persistedValue == null || persistedValue.trim().length() == 0) {
         persistedValue = this.getDefault();
      }

      LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(mpp.dsc.R.layout.select_command, null);
      // Entry 0 ("Custom") starts with a null value. Every other entry's value is the content
      // string of the command object it wraps.
      final CommandPreference.CommandChoice[] choices = new CommandPreference.CommandChoice[]{new CommandPreference.CommandChoice("Custom"), new CommandPreference.CommandChoice("Chime On/Off", new Commands.KeyStrokes(0, "*4")), new CommandPreference.CommandChoice("Quick Arm/Exit", new Commands.KeyStrokes(0, "*0")), new CommandPreference.CommandChoice("Trouble Display", new Commands.KeyStrokes(0, "*2")), new CommandPreference.CommandChoice("Alarm Memory", new Commands.KeyStrokes(0, "*3")), new CommandPreference.CommandChoice("Arm No Delay", new Commands.PartitionArmControlArmed(0)), new CommandPreference.CommandChoice("Output 1", new Commands.CommandOutputControl(0, 1)), new CommandPreference.CommandChoice("Output 2", new Commands.CommandOutputControl(0, 2)), new CommandPreference.CommandChoice("Output 3", new Commands.CommandOutputControl(0, 3)), new CommandPreference.CommandChoice("Output 4", new Commands.CommandOutputControl(0, 4)), new CommandPreference.CommandChoice("Key Strokes", new Commands.KeyStrokes(0, ""))};

      // Find the choice matching the stored command; fall back to "Custom"
      int selected;
      // Running off the end of choices means no built-in command matched.
      for(selected = 0; selected < choices.length; ++selected) {
         if(persistedValue.equals(choices[selected].value)) {
            break;
         }
      }

      // No entry matched, so the dialog falls back to the Custom entry at index 0.
      if(selected == choices.length) {
         selected = 0;
      }

      this.commandValue = view.findViewById(mpp.dsc.R.id.commandValue);
      this.commandValue.setText(persistedValue);
      // Giving Custom the stored text means that picking Custom again in the spinner restores the
      // user's own string instead of clearing the field.
      if(selected == 0) {
         choices[0].value = persistedValue;
      }

      ArrayAdapter adapter = new ArrayAdapter(this.context, android.R.layout.simple_spinner_item, choices);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      Spinner spinner = view.findViewById(mpp.dsc.R.id.commandSpinner);
      spinner.setAdapter(adapter);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
            // Overwrites whatever is typed in the field with the chosen entry's command text.
            commandValue.setText(choices[position].value);
         }

         public void onNothingSelected(AdapterView<?> parent) {
            commandValue.setText("");
         }
      });
      // Setting the selection lets the listener fill the field with the selected entry's value.
      // For a matched entry, that equals the stored text already placed in the field.
      spinner.setSelection(selected, true);
      return view;
   }

   protected void onDialogClosed(boolean positiveResult) {
      super.onDialogClosed(positiveResult);
      if(!positiveResult) {
         return;
      }

      // The field is null when the dialog view was never created, so there is nothing to store.
      if(this.shouldPersist() && this.commandValue != null) {
         this.persistString(this.commandValue.getText().toString());
      }

      // Tells the preference framework the value changed so that its displayed state refreshes.
      this.notifyChanged();
   }

   /**
    * Pairs a display name with command text. The ArrayAdapter shows the result of toString, so
    * only the name appears in the spinner.
    */
   private class CommandChoice {
      private String name;
      private String value;

      public CommandChoice(String name) {
         this.name = name;
         this.value = null;
      }

      public CommandChoice(String name, Commands.Command command) {
         this.name = name;
         this.value = command.getContent();
      }

      public String toString() {
         return this.name;
      }
   }
}
