/*
 * Binds a list of Azione items to rows showing a title and a description, reusing recycled rows
 * through a view holder stored in each row's tag.
 */
package it.symeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.symeno.R;
import it.symeno.bean.Azione;

import java.util.ArrayList;
import java.util.List;

public class AzioneAdapter extends ArrayAdapter<Azione> {
    private ArrayList<Azione> elementi;

    public AzioneAdapter(Context context, int textViewResourceId,List<Azione> objects) {
            super(context, textViewResourceId, objects);
            
            // The cast requires callers to pass an ArrayList; any other List type fails here with
            // ClassCastException.
            this.elementi = (ArrayList<Azione>) objects;
    }
    
    @Override
	public View getView(int posizione, View convertView, ViewGroup parent) {
		View rowView = convertView;

		Holder viewHolder;
		// A new row is inflated and its two text views are looked up once; recycled rows get them
		// back from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.main_item, null);

			viewHolder = new Holder();
			viewHolder.titolo = (TextView) rowView.findViewById(R.id.azioneTitolo);
			viewHolder.descrizione = (TextView) rowView.findViewById(R.id.azioneDescrizione);
			
			rowView.setTag(viewHolder);
		} else {

			viewHolder = (Holder) rowView.getTag();
		}
		

		Azione item = elementi.get(posizione);
		// Null entries are skipped, so nothing is written to the row.
		if (item != null) {
			viewHolder.titolo.setText(item.getTitolo());
			viewHolder.descrizione.setText(item.getDescrizione());
		}

		return rowView;
	}

	class Holder {
		TextView titolo;
		TextView descrizione;
	}
}
