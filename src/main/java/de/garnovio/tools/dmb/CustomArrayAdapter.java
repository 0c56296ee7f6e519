/*
 * An ArrayAdapter that also carries the Product given at construction, in a public field.
 */
package de.garnovio.tools.dmb;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T> {
	
	public Product Product;

	public CustomArrayAdapter(Context context, int textViewResourceId,
			List<T> objects, Product product) {
		super(context, textViewResourceId, objects);
		this.Product = product;
	}
	
}
