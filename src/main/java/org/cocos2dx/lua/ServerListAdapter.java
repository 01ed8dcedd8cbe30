/*
 * Backs the server list dialog with one row per name. getView fills a row with its name and a
 * radio button that is checked only at m_selectedPosition. Tapping a row moves that position and
 * redraws every row, so exactly one row shows checked. getSelectedPosition exposes the current
 * choice.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drasano.AVG.R;

/**
 * Rows of server names for ServerListDialog, one of them selected (the first until another is
 * tapped).
 */
public class ServerListAdapter extends BaseAdapter {
	private Context m_context;
	private String[] m_names;
	private int m_selectedPosition = 0;

	public ServerListAdapter(Context context, String[] names)
	{
		m_context = context;
		m_names = names;
	}

	public int getSelectedPosition()
	{
		return m_selectedPosition;
	}

	@Override
	public int getCount() {
		return m_names.length;
	}

	@Override
	public Object getItem(int position) {
		return m_names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			convertView = LayoutInflater.from(m_context).inflate(R.layout.serverlist_item, parent, false);
		}
		((TextView)convertView.findViewById(R.id.tv_device_name)).setText(m_names[position]);
		((RadioButton)convertView.findViewById(R.id.rb_light)).setChecked(position == m_selectedPosition);
		// The listener is set again on every bind because convertView may be recycled for another
		// position. Each listener captures its own final position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_selectedPosition = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
