/*
 * Feeds an ExpandableListView with variables grouped by category. Each row shows the variable's
 * current value, read from a SparseIntArray that maps SV numbers to byte values. The constructor
 * builds two parallel groupings, one with every variable and one without advanced ones, and the
 * advancedMode flag picks which one the count and lookup methods read. Child rows decode
 * multi-byte values little-endian and turn red when the library reports any of their SVs dirty.
 * Tapping a writable row's button opens an edit dialog whose Save writes new bytes into localSVs,
 * marks them dirty in the library and redraws the list.
 */
package se.melrivan.svprogrammer.sv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Selection;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvavik.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SVAdapter extends BaseExpandableListAdapter {
	/**
	 * Parallel lists: categoryNames.get(i) names the group whose variables are in
	 * categoryVariables.get(i), and the basic pair follows the same rule.
	 */
	private final List<String> categoryNames;
	private final List<String> basicCategoryNames;
	private final List<List<Variable>> categoryVariables;
	private final List<List<Variable>> basicVariables;
	private final Context context;
	private final ExpandableListView list;
	/**
	 * Map from SV number to value that the rows read and the dialogs write; it starts as the
	 * library's map and setSVValues can replace it.
	 */
	private SparseIntArray localSVs;
	private SVLibrary library;
	/**
	 * defaultColor holds the middle text view's original color, captured once, so rows that are
	 * not edited can be reset from red.
	 */
	private boolean hasSavedDefaultColor = false;
	private int defaultColor;
	/**
	 * When false, only non-advanced variables are shown.
	 */
	private boolean advancedMode = false;

	public SVAdapter(Context context, ExpandableListView list, List<Variable> objects, SVLibrary library) {
		this.context = context;
		this.library = library;
		this.list = list;
		this.localSVs = library.getSVs();

		categoryNames = new ArrayList<String>();
		basicCategoryNames = new ArrayList<String>();
		categoryVariables = new ArrayList<List<Variable>>();
		basicVariables = new ArrayList<List<Variable>>();

		int index;

		// Groups are created in the order their category first appears, and variables keep their
		// input order within a group. A variable with advanced set goes only into the full
		// grouping; every other variable goes into both.
		for (Variable variable : objects) {
			if (!variable.isAdvanced()) {
				index = basicCategoryNames.indexOf(variable.getCategory());

				if (index != -1) {
					basicVariables.get(index).add(variable);
				} else {
					List<Variable> vars = new ArrayList<Variable>();
					vars.add(variable);

					basicCategoryNames.add(variable.getCategory());
					basicVariables.add(vars);
				}
			}

			index = categoryNames.indexOf(variable.getCategory());

			if (index != -1) {
				categoryVariables.get(index).add(variable);
			} else {
				List<Variable> vars = new ArrayList<Variable>();
				vars.add(variable);

				categoryNames.add(variable.getCategory());
				categoryVariables.add(vars);
			}
		}
	}

	public void setSVValues(SparseIntArray SVs) {
		this.localSVs = SVs;
		notifyDataSetChanged();
	}

	/**
	 * Stores one SV's value and redraws without marking it dirty, so the row's color still follows
	 * whatever the library reports.
	 */
	public void setSV(int svNr, int value) {
		localSVs.put(svNr, value);
		notifyDataSetChanged();
	}

	/**
	 * Each count and lookup below switches on advancedMode, so positions index into one grouping
	 * at a time.
	 */
	@Override
	public int getGroupCount() {
		return advancedMode ? categoryVariables.size() : basicVariables.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return advancedMode ? categoryVariables.get(groupPosition).size() : basicVariables.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return advancedMode ? categoryNames.get(groupPosition) : basicCategoryNames.get(groupPosition);
	}

	@Override
	public Variable getChild(int groupPosition, int childPosition) {
		return advancedMode ? categoryVariables.get(groupPosition).get(childPosition) : basicVariables.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are derived from positions through the base class's combined-id helpers.
		return getCombinedGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getCombinedChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; otherwise inflates the platform's one-line
		// expandable item, whose root is the TextView cast below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}

		TextView text = (TextView) convertView;
		text.setText(getGroup(groupPosition));
		text.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A fresh row gets a holder that caches its three views in the tag, so recycled rows skip
		// the findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_layout, parent, false);

			ItemViewHolder viewholder = new ItemViewHolder();
			viewholder.textviewLeft = (TextView) convertView.findViewById(R.id.itemlayout_textview_left);
			viewholder.textviewMiddle = (TextView) convertView.findViewById(R.id.itemlayout_textview_middle);
			viewholder.button = (Button) convertView.findViewById(R.id.itemlayout_button);
			convertView.setTag(viewholder);
		}

		TextView textviewLeft = ((ItemViewHolder) convertView.getTag()).textviewLeft;
		TextView textviewMiddle = ((ItemViewHolder) convertView.getTag()).textviewMiddle;
		Button button = ((ItemViewHolder) convertView.getTag()).button;

		// Captured from the first row bound, before any red is applied; later rows use it to undo
		// red left on recycled views.
		if (!hasSavedDefaultColor) {
			defaultColor = textviewMiddle.getTextColors().getDefaultColor();
			hasSavedDefaultColor = true;
		}

		Variable variable = getChild(groupPosition, childPosition);
		textviewLeft.setText(variable.toString());

		// Each branch sets the middle text and turns it red when any SV the value covers is dirty.
		switch (variable.getType()) {
		case int1:
		case int2:
		case int4:
			Int intVariable = (Int) variable;
			long value = 0;
			boolean edited = false;

			// Bytes combine little-endian: for an int2 at SV 10 with SV 10 = 0x34 and SV 11 =
			// 0x12, value is 0x1234 = 4660. With byte values 0 to 255, the long keeps int4 results
			// up to 4294967295 positive. SVs missing from the map read as 0.
			for (int i = 0; i < intVariable.getLength(); i++) {
				value |= (long) localSVs.get(intVariable.getSvNumber() + i) << 8 * i;
				if (library.isDirty(intVariable.getSvNumber() + i))
					edited = true;
			}

			textviewMiddle.setText(value + "");
			if (edited) {
				textviewMiddle.setTextColor(Color.RED);
			} else {
				textviewMiddle.setTextColor(defaultColor);
			}
			break;
		case bits:
			Bits bitsVariable = (Bits) variable;
			BigInteger bitsValue = bitsVariable.read(localSVs);
			textviewMiddle.setText(bitsValue.toString());
			edited = bitsVariable.isDirty(library);

			if (edited) {
				textviewMiddle.setTextColor(Color.RED);
			} else {
				textviewMiddle.setTextColor(defaultColor);
			}
			break;
		// A value list shows the name mapped to its underlying variable's value and falls back to
		// the raw number when no entry matches; the underlying variable supplies both the value
		// and the dirty state.
		case valuelist:
			ValueList valueListVariable = (ValueList) variable;
			Variable subVar = valueListVariable.getVariable();
			bitsValue = BigInteger.ZERO;
			edited = false;

			switch (subVar.getType()) {
			case int1:
			case int2:
			case int4:
				Int subInt = (Int) subVar;

				// Same little-endian combination as above, built as a BigInteger so it can be
				// compared with the list's BigInteger values.
				for (int i = 0; i < subInt.getLength(); i++) {
					bitsValue = bitsValue.add(BigInteger.valueOf(localSVs.get(subInt.getSvNumber() + i)).shiftLeft(8 * i));

					if (library.isDirty(subInt.getSvNumber() + i))
						edited = true;
				}
				break;
			case bits:
				Bits subBits = (Bits) subVar;
				bitsValue = subBits.read(localSVs);
				edited = subBits.isDirty(library);
				break;
			}

			String valueName = valueListVariable.getName(bitsValue);

			if (valueName == null) {
				textviewMiddle.setText(bitsValue.toString());
			} else {
				textviewMiddle.setText(valueName);
			}

			if (edited) {
				textviewMiddle.setTextColor(Color.RED);
			} else {
				textviewMiddle.setTextColor(defaultColor);
			}
			break;
		// Any dirty byte within the string's length turns the whole text red.
		case string:
			CharArray stringVariable = (CharArray) variable;
			textviewMiddle.setText(stringVariable.read(localSVs));
			edited = false;

			for (int i = 0; i < stringVariable.getLength(); i++) {
				if (library.isDirty(stringVariable.getSvNumber() + i))
					edited = true;
			}

			if (edited) {
				textviewMiddle.setTextColor(Color.RED);
			} else {
				textviewMiddle.setTextColor(defaultColor);
			}
			break;
		}

		// Read-only rows get a disabled, non-clickable button.
		if (variable.canWrite()) {
			button.setEnabled(true);
			button.setOnClickListener(new ItemButtonListener(variable));
		} else {
			button.setEnabled(false);
			button.setClickable(false);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows themselves are never selectable; editing goes through each row's button.
		return false;
	}

	private static class ItemViewHolder {
		public TextView textviewLeft;
		public TextView textviewMiddle;
		public Button button;
	}

	/**
	 * Opens an edit dialog for one variable; Save writes straight into localSVs and marks the SVs
	 * dirty, while Cancel leaves everything unchanged.
	 */
	private class ItemButtonListener implements View.OnClickListener {
		private final Variable variable;

		public ItemButtonListener(Variable variable) {
			this.variable = variable;
		}

		@Override
		public void onClick(View v) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			switch (variable.getType()) {
			case int1:
			case int2:
			case int4:
			case bits:
			case string:
				// One number popup serves integers, bit fields and strings; only the prefilled
				// text, hint, input watchers and Save handling differ by type.
				View view = inflater.inflate(R.layout.number_popup, null);
				builder.setView(view);
				TextView textview = (TextView) view.findViewById(R.id.numberpopup_textview);
				textview.setText(variable.toString());
				final EditText edittext = (EditText) view.findViewById(R.id.numberpopup_edittext);

				// Set text
				if (variable.getType() == SVType.bits) {
					Bits bits = (Bits) variable;
					BigInteger value = bits.read(localSVs);
					edittext.setText(value.toString());
				} else if (variable.getType() != SVType.string) {
					Int integer = (Int) variable;
					long value = 0;

					for (int i = 0; i < integer.getLength(); i++) {
						value |= (long) localSVs.get(integer.getSvNumber() + i) << 8 * i;
					}

					edittext.setText(Long.toString(value));
				} else {
					// For strings
					CharArray string = (CharArray) variable;
					edittext.setText(string.read(localSVs));
					// Strings switch the field to plain text input; the other types keep the
					// layout's input type.
					edittext.setInputType(InputType.TYPE_CLASS_TEXT);
				}

				// Set hint if edittext is empty
				if (edittext.getText().length() == 0) {
					if (variable.getType() == SVType.bits) {
						Bits bits = (Bits) variable;
						edittext.setHint(bits.getMinValue() + "-" + bits.getMaxValue());
					} else if (variable.getType() != SVType.string) {
						Int integer = (Int) variable;
						edittext.setHint(integer.getMinValue() + "-" + integer.getMaxValue());
					}
				}

				// Select all text
				Selection.selectAll(edittext.getText());

				// Save button listener
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Bits and strings delegate the write to their own classes, while integers
						// are split into bytes here.
						if (variable.getType() == SVType.bits) {
							Bits bits = (Bits) variable;
							bits.write(localSVs, new BigInteger(edittext.getText().toString()));
							bits.markDirty(library);
						} else if (variable.getType() == SVType.string) {
							CharArray string = (CharArray) variable;
							string.write(localSVs, edittext.getText().toString());

							for (int i = 0; i < string.getLength(); i++) {
								library.markDirty(string.getSvNumber() + i);
							}
						} else {
							Int integer = (Int) variable;
							// The parsed number is stored little-endian, one byte per SV: 4660 for
							// an int2 at SV 10 stores 52 in SV 10 and 18 in SV 11. Each touched SV
							// is marked dirty so its row turns red.
							long value = Long.parseLong(edittext.getText().toString());

							for (int i = 0; i < integer.getLength(); i++) {
								localSVs.put(integer.getSvNumber() + i, (int) (value >> 8 * i & 0xFF));
								library.markDirty(integer.getSvNumber() + i);
							}
						}

						// Redraws so the row shows the new value in red.
						notifyDataSetChanged();
					}
				});

				// Limit input size
				if (variable.getType() == SVType.bits) {
					edittext.addTextChangedListener(new MaxSizeTextWatcher(((Bits) variable).getMaxValue()));

					if (!((Bits) variable).getMinValue().equals(BigInteger.ZERO)) {
						edittext.addTextChangedListener(new MinSizeTextWatcher(((Bits) variable).getMinValue()));
					}
				} else if (variable.getType() == SVType.string) {
					edittext.addTextChangedListener(new MaxByteLengthWatcher(((CharArray) variable).getLength(), "UTF-8"));
				} else {
					edittext.addTextChangedListener(new MaxSizeTextWatcher(BigInteger.valueOf(((Int) variable).getMaxValue())));

					if (((Int) variable).getMinValue() != 0) {
						edittext.addTextChangedListener(new MinSizeTextWatcher(BigInteger.valueOf(((Int) variable).getMinValue())));
					}
				}

				// Cancel button listener
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog dialog = builder.create();
				// Requests the soft keyboard as soon as the dialog opens.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				break;
			case valuelist:
				view = inflater.inflate(R.layout.valuelist_popup, null);
				builder.setView(view);

				textview = (TextView) view.findViewById(R.id.valuelistpopup_textview);
				textview.setText(variable.toString());

				final Spinner spinner = (Spinner) view.findViewById(R.id.valuelistpopup_spinner);

				final ValueList valList = (ValueList) variable;
				final Variable subVar = valList.getVariable();

				// The spinner entries are the list's names in their declared order, and on Save
				// the selected name maps back to a value through valList.getValue.
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, valList.getNames());
				spinner.setAdapter(adapter);

				// Select the current value
				if (subVar.getType() != SVType.bits) {
					Int integer = (Int) subVar;
					BigInteger bigValue = BigInteger.ZERO;

					for (int i = 0; i < integer.getLength(); i++) {
						bigValue = bigValue.add(BigInteger.valueOf(localSVs.get(integer.getSvNumber() + i)).shiftLeft(8 * i));
					}

					String selectedItem = valList.getName(bigValue);
					spinner.setSelection(adapter.getPosition(selectedItem));
				} else {
					Bits bits = (Bits) subVar;
					BigInteger value = bits.read(localSVs);

					String selectedItem = valList.getName(value);
					spinner.setSelection(adapter.getPosition(selectedItem));
				}

				// Save button listener
				builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The value found for the selected name is written through the underlying
						// variable, not the ValueList itself.
						BigInteger bigValue = valList.getValue((String) spinner.getSelectedItem());

						if (subVar.getType() == SVType.bits) {
							Bits bits = (Bits) subVar;
							bits.write(localSVs, bigValue);
							bits.markDirty(library);
						} else {
							Int integer = (Int) subVar;

							for (int i = 0; i < integer.getLength(); i++) {
								// Takes byte i of the value: for 258 on an int2, SV n gets 2 and
								// SV n+1 gets 1.
								int currentByte = bigValue.shiftRight(8 * i).intValue() & 0xFF;
								localSVs.put(integer.getSvNumber() + i, currentByte);
								library.markDirty(integer.getSvNumber() + i);
							}
						}

						notifyDataSetChanged();
					}
				});

				// Cancel button listener
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				break;
			}
		}
	}

	/**
	 * Only switches the flag that the getters read; no change notification is sent here.
	 */
	public void setAdvancedMode(boolean advancedMode) {
		this.advancedMode = advancedMode;
	}

	public boolean isAdvancedMode() {
		return advancedMode;
	}

	/**
	 * Sorts each group in place in both groupings, using Variable's natural order by SV number;
	 * the order of the groups themselves stays as built.
	 */
	public void sort() {
		for (List<Variable> variables : categoryVariables) {
			Collections.sort(variables);
		}

		for (List<Variable> variables : basicVariables) {
			Collections.sort(variables);
		}
	}

	/**
	 * Same as sort(), but with an order supplied by the caller.
	 */
	public void sort(Comparator<Variable> comparator) {
		for (List<Variable> variables : categoryVariables) {
			Collections.sort(variables, comparator);
		}

		for (List<Variable> variables : basicVariables) {
			Collections.sort(variables, comparator);
		}
	}
}
