/*
 * Records a checkbox's new state under a fixed name in a shared map, so the state is kept outside
 * the recycled row view.
 */
package it.symeno.adapter;

import android.widget.CompoundButton;

import java.util.Map;

class MyOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	String name;
	Map<String,Boolean> checks ;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		checks.put(name, isChecked);
	}

	public MyOnCheckedChangeListener(String name, Map<String,Boolean> checks) {
		this.name = name;
		this.checks = checks;
	}
}
