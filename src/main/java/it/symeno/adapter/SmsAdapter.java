/*
 * Lists SMS messages with sender, text and a check box, and keeps the ticked ones in
 * setSmsChecked. Rows are bound through a Holder cached in the view tag, with the tick restored
 * from each Sms. A click listener updates both the Sms flag and the set, and checkAll flips the
 * whole list at once.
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
import it.symeno.bean.Sms;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmsAdapter extends ArrayAdapter<Sms>{

	private ArrayList<Sms> items;
	/**
	 * Ticked messages; checkAll chooses whether to tick or clear everything from whether this set
	 * is empty.
	 */
	private Set<Sms> setSmsChecked = new HashSet<Sms>();
	
	public SmsAdapter(Context context, int textViewResourceId,
			List<Sms> objects) {
		super(context, textViewResourceId, objects);
		this.items = (ArrayList<Sms>) objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.sms_delete_entry, null);
			holder = new Holder();
			holder.mittente = (TextView)convertView.findViewById(R.id.smsDeleteMittenteText);
			holder.testo = (TextView)convertView.findViewById(R.id.smsDeleteBodyText);
			holder.checked = (CheckBox)convertView.findViewById(R.id.smsDeleteEntryCheck);
			convertView.setTag(holder);
		}
		else{
			holder = (Holder)convertView.getTag();
		}
		
		Sms o = items.get(position);
		if (o != null) {
			String mittente = o.getMittente();
			// Type "1" appends " (IN)" and "2" appends " (OUT)" to the sender; any other type
			// shows the sender alone. getTipo must not return null here, or equals throws
			// NullPointerException.
			if(o.getTipo().equals("1")){
				mittente += " (IN)";
			}else if(o.getTipo().equals("2")){
				mittente += " (OUT)";
			}
			
			holder.mittente.setText(mittente);
			holder.testo.setText(o.getTesto());
			holder.checked.setChecked(o.isChecked());
			// The row's position rides on the box so the listener, replaced on each bind, finds
			// the current message even in a recycled view.
			holder.checked.setTag(position);
			holder.checked.setOnClickListener(new View.OnClickListener() {
	            
	            public void onClick(View v) {
	            
	            CheckBox cb = (CheckBox)v;
	                
	            Object tag = v.getTag();
	            Sms sms = items.get(Integer.parseInt(tag.toString()));
	            sms.setChecked(cb.isChecked());
	            
	            if(cb.isChecked()){
	            	setSmsChecked.add(sms);
	            }else{
	            	setSmsChecked.remove(sms);
	            }
	            
	            }
	        });	
		}
		return convertView;
	}
	
	
	class Holder {
	    TextView id;
	    TextView mittente;
	    TextView testo;
	    CheckBox checked;
	}


	public Set<Sms> getSetSmsChecked() {
		return setSmsChecked;
	}


	public void setSetSmsChecked(Set<Sms> setSmsChecked) {
		this.setSmsChecked = setSmsChecked;
	}
	
	
	public void checkAll(){
		// With nothing ticked every message is ticked; with at least one ticked every message is
		// cleared, so 2 ticked out of 5 leaves 0 ticked.
		boolean flag = setSmsChecked.size() > 0 ? false : true;
		
		for(Sms sms : items){
			if(flag){
				sms.setChecked(true);
				setSmsChecked.add(sms);
			}else{
				sms.setChecked(false);
				setSmsChecked.remove(sms);
			}
		}
		
		// Redraws the rows so the boxes pick up the changed flags from each Sms.
		notifyDataSetChanged();
	}	
}
