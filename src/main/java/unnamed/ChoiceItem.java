package unnamed;

import java.util.Hashtable;

/**
 * HTML <SELECT> Element
 */
public final class ChoiceItem extends InputField {
	public boolean multiple = false; // switch check box
	public boolean onpick = false;
	public Hashtable options = new Hashtable();
	
	public ChoiceItem(int prevX, int prevY, String multipleAttr, String name, String selected, int id) {

		super (prevX, prevY, name, null, id, false);
		
		/*
		 * For SELECT elements, the attribute "multiple"
		 * determines whether multiple selection or
		 * a radio choice is shown
		 */
		if (multipleAttr != null && multipleAttr.toLowerCase().equals("true")){
			this.labelPrefix = "\u3010Multiple-selection\u3011";
			this.multiple = true;
		} else {
			this.labelPrefix = "\u3010Radio\u3011";
			this.multiple = false;
		}
		this.label = this.labelPrefix;
		this.setText(null);
	}


}
