/*
 * Lists received vCards, one contact text and a check box per row, using a Holder cached in the
 * recycled view's tag. Ticking a box writes only the VcardReceived item's own flag; no separate
 * selection set is kept, so the selection lives in the items' flags.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import it.symeno.R;
import it.symeno.bean.VcardReceived;

import java.util.ArrayList;
import java.util.List;

public class VcardReceivedAdapter extends ArrayAdapter<VcardReceived> {

	private ArrayList<VcardReceived> items;

	public VcardReceivedAdapter(Context context, int textViewResourceId,
			List<VcardReceived> objects) {
		super(context, textViewResourceId, objects);
		// Works only when objects is an ArrayList; the field shares the superclass's list, so
		// positions index the same items.
		this.items = (ArrayList<VcardReceived>) objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.sms_entry, null);
			holder = new Holder();
			holder.contact = (TextView) convertView
					.findViewById(R.id.smsEntryText);
			holder.checked = (CheckBox) convertView.findViewById(R.id.smsEntryCheck);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		VcardReceived o = items.get(position);
		if (o != null) {
			holder.contact.setText(o.getContact());
			// la spunta sta nella vcard, non nella riga che la lista ricicla
			holder.checked.setChecked(o.isChecked());
			// When the box is clicked, toString and parseInt turn this tag back into an index; the
			// listener itself is replaced on every bind.
			holder.checked.setTag(Integer.valueOf(position));
			holder.checked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					items.get(Integer.parseInt(v.getTag().toString())).setChecked(((CheckBox) v).isChecked());
				}
			});
		}
		return convertView;
	}

	class Holder {
		TextView contact;
		CheckBox checked;
	}
}
