/*
 * Binds each map's "itemIcon" and "itemName" values to the views of the same names in one
 * menu_item row; keys and view ids pair by position.
 */
package cn.com.ixsator.sharepdf.Adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.example.sharepdf.R;

import java.util.List;
import java.util.Map;

/**
 * 侧边栏菜单的适配器，每项含图标itemIcon和名字itemName
 */
public class MenuAdapter extends SimpleAdapter {

	public MenuAdapter(Context context, List<Map<String, Object>> listItems) {
		super(context, listItems, R.layout.menu_item, new String[] {
				"itemIcon", "itemName" }, new int[] { R.id.itemIcon,
				R.id.itemName });
	}
}
