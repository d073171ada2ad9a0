/*
 * Builds and fills one contact-list row for a contact and decides whether that contact matches the
 * current search filter. setFilter stores the pattern and runs compare. compare matches the
 * display name by substring, then by keypad digits word by word, and then matches phone numbers by
 * prefix. It records highlight ranges in mMarkers and may change the contact's current phone.
 * getView later reads that state to highlight the name and number, and it sets the avatar, SIP
 * presence and the popup of call, video and message actions for contacts that have a Vippie login.
 * Rows are reused, so each view part is set or cleared on every call.
 */
package com.dalromex.fonup.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.service.xmpp.XmppPresence;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;
import com.dalromex.fonup.sip.SipServersManager;
import com.dalromex.fonup.ui.UIHelper;
import com.dalromex.fonup.util.StringUtils;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.jalvatra.util.Uri;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RegularContactEntry extends ContactEntry {

    private Contact mContact;
    /**
     * Search text stored by setFilter. It is null when there is no filter, and it is never a
     * string of only whitespace. Its presence makes setName and setNumberAndVippie add highlight
     * spans.
     */
    private String mFilterPattern;
    /**
     * Presence text equal to this marker is treated as absent, so the presence TextView is hidden.
     */
    public static final String EMPTY_PRESENCE_TEXT = "?"; 
    /**
     * Highlight ranges in the lowercased display name. compare clears and refills the list, and
     * setName turns each range into a background span.
     */
    public final List<Marker> mMarkers = new LinkedList<Marker>();

    /**
     * Supplies the avatar support flag and bitmaps, the fallback icons and button icons. It is
     * also returned as both the click handler and the context-menu handler.
     */
    private IRegularContactEntryHandler mContactHandler;
    
    /**
     * Starts true; setViewForPick sets it false, which makes the actions icon INVISIBLE instead of
     * VISIBLE for Vippie contacts.
     */
    private boolean mShowVippieActions = true;

    public RegularContactEntry(Contact contact, IRegularContactEntryHandler handler) {
        mContact = contact;
        mContactHandler = handler;
    }

    
    // static stuff to avoid having to read the same resources over and over again
    private static class RegularContactEntryResources {
        /**
         * Background colour used for every filter highlight span, in both the name and the number.
         */
        private static int mSelectionBgColor;

        private static String mPhoneTypeSipUri;
        private static String mPhoneTypeMobile;
        private static String mPhoneTypeHome;
        private static String mPhoneTypeWork;
        private static String mPhoneTypeOther;

        private static boolean initialized;

        /**
         * Reads the highlight colour and the short phone-type labels into the static fields when
         * the initialized flag is false. Every entry reads the fields from here.
         */
        private static void initializeResourcesIfNeeded(Context context) {
            if (!initialized) {
                final Resources res = context.getResources();
                mSelectionBgColor = res.getColor(R.color.contact_list_text_sel);

                mPhoneTypeSipUri = context.getString(R.string.phone_type_sip_uri_short);
                mPhoneTypeMobile = context.getString(R.string.phone_type_mobile_short);
                mPhoneTypeHome = context.getString(R.string.phone_type_home_short);
                mPhoneTypeWork = context.getString(R.string.phone_type_work_short);
                mPhoneTypeOther = context.getString(R.string.phone_type_other_short);
            }
        }
    }

    /**
     * Caches the child views of an inflated row in the row's tag, so a recycled row does not
     * repeat the findViewById lookups.
     */
    private static class ViewHolder {
        public ImageView avatar;
        public ImageView button;
        public ImageView imIcon;
        public ImageView status;
        public ImageView hasvippie;
        public TextView name;
        public TextView number;
        public TextView presence;
        public ImageView vippie_actions;
        public LinearLayout vippie_actions_area;
    }

    @Override
    public View getView(Context context, LayoutInflater inflater, View convertView, int numberTypesFilter) {
        // Must run before the setters below, because they read the highlight colour and labels
        // from the static fields.
        RegularContactEntryResources.initializeResourcesIfNeeded(context);
        
        ViewHolder holder;
        // A null convertView means a new row is inflated and its holder attached. Otherwise the
        // holder is taken from the tag of the recycled row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_list_row, null);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.contacts_row_icon_type);
            holder.status = (ImageView) convertView.findViewById(R.id.contacts_row_status_icon);
            holder.name = (TextView) convertView.findViewById(R.id.contacts_row_name);
            holder.number = (TextView) convertView.findViewById(R.id.contacts_row_number);
            holder.imIcon = (ImageView) convertView.findViewById(R.id.contacts_row_im_icon);
            holder.presence = (TextView) convertView.findViewById(R.id.contacts_row_presence);
            holder.vippie_actions = (ImageView) convertView.findViewById(R.id.contacts_actions);
            holder.vippie_actions_area = (LinearLayout) convertView.findViewById(R.id.contacts_actions_clicable);
            
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Every setter overwrites state left by the contact the recycled row showed before.
        // setNumberAndVippie also sets the avatar.
        setName(context,holder.name);
        setNumberAndVippie(context,holder.number, numberTypesFilter, holder.vippie_actions, holder.vippie_actions_area,holder.avatar);
        setImIcon(holder.imIcon);
        setSipPresence(holder.status,holder.presence);

        
        return convertView;
    }

    private void setupVippieActionsVisibility(ImageView vippie_actions) {
    	
    	
    	// INVISIBLE keeps the icon's space in the layout, while the non-Vippie path in
    	// setNumberAndVippie uses GONE.
    	if(mShowVippieActions)
		{
			vippie_actions.setVisibility(View.VISIBLE);				
		}
		else{
			vippie_actions.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Uses the handler's bitmap only if avatars are supported for this contact and the bitmap is
	 * not null. Otherwise it falls back to the handler's icon resource.
	 */
	private void setAvatarIcon(ImageView avatarIcon) {
    	boolean avatarDisplayAllowed = mContactHandler.isAvatarSupported(mContact);
    	if (avatarDisplayAllowed)
    	{
    		Bitmap bm = mContactHandler.getAvatarBitmap(mContact);
        	if (bm != null)
        	{
        		avatarIcon.setImageBitmap(bm);
        		return;
        	}
    	}
    	
    	// by default...
    	int id = mContactHandler.getIconForContact(mContact);
        avatarIcon.setImageResource(id);
	}

	/**
	 * The flag that enables presence comes from isAvatarSupported. If it is false, both presence
	 * views end up GONE.
	 */
	private void setSipPresence(ImageView statusIcon, TextView presence) {
    	boolean presenceSupported = mContactHandler.isAvatarSupported(mContact);
    	
    	boolean presenceStatusAvailable = false;
    	boolean presenceTextAvailable = false;
    	
    	if (presenceSupported)
    	{
    		ISipPresenceManager mgr = VippieApplication.getSipManager().getPresenceManager();
    		SipContactsSynchronizationManager cmgr = VippieApplication.getSipManager().getSipContactsSynchronizationManager();
    		
    		
    		// phoneForVippieNumber picks the phone tied to a Vippie number. The normalised number
    		// is then mapped to a login, and the login is turned into a SIP URI on that login's
    		// server.
    		String number = cmgr.phoneForVippieNumber(mContact.getPhones());
    		if (number!=null){
    			number = SipContactsSynchronizationManager.prepareNumber(number);
    			
            	
    			String login =  cmgr.getVippieLoginForNumber(number);
            	SipUri sipUri = SipUri.create(login, SipServersManager.getServerForLogin(login), "", "");

            	if (sipUri != null)
            	{
            		ISipPresenceManager.PresenceInfo info = mgr.getPresenceInfo(sipUri);
            		Log.d("Regualr Contact entry: sipuri: "+sipUri.toString()+"presence status: "+info.getPresenceStatus());
            		
            		int id = info.getSipPresenceIconResource();
                	statusIcon.setImageResource(id);
                	
                	presenceStatusAvailable = true;
                	String presenceText = info.getPresenceText();
                	// Text that is null, blank after trimming, or equal to EMPTY_PRESENCE_TEXT
                	// leaves presenceTextAvailable false. The old text stays in the view, but the
                	// view is hidden below.
                	if (!StringUtils.isNullOrEmptyWhenTrimmed(presenceText) && !presenceText.equals(EMPTY_PRESENCE_TEXT))
                	{
                		presence.setText(presenceText);
                		presenceTextAvailable = true;
                	}
            	}
    		}
    	}
    	
    	// Visibility is always set at the end, so a recycled row never keeps the presence of the
    	// contact it showed before.
    	statusIcon.setVisibility(presenceStatusAvailable ? View.VISIBLE : View.GONE);
    	presence.setVisibility(presenceTextAvailable ? View.VISIBLE : View.GONE);
    	
    }
    
    private void setXmppPresenceIcon(ImageView statusIcon){
    	
    }
    
    private void setName(Context context, TextView textView) {
    	
    	// The resource string is passed as the default display name, so the row still shows
    	// something for a contact without a name.
    	String name = VippieApplication.getDisplayName(mContact, context.getResources()
    			.getString(R.string.contact_name_default));
    	SpannableString title = new SpannableString(name);

        if (mFilterPattern != null && mMarkers != null) {
            for (Marker marker : mMarkers) {
            	System.out.println("Mark start="+marker.start+"  Mark end= "+marker.end);
            	System.out.println(name+"= "+name.length());
                // The markers were computed on the lowercased name, and the spans are applied to
                // the unlowered name. For example, the filter "jo sm" on "John Smith" gives the
                // markers (0,2) and (5,7), so "Jo" and "Sm" are highlighted.
                title.setSpan(new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor), marker.start, marker.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(title);
    }

    /**
     * Shows the current number prefixed by its short type label. len is the label length, and the
     * highlight offsets are measured from it.
     */
    private void setNumber(TextView textView, int numberTypesFilter) {
        SpannableString stringToShow = null;
        String str = "";
        int len = 0;
        if (ContactNumbers.getNumbersCount(mContact, numberTypesFilter) > 0) {
            int type = ContactNumbers.getCurrentNumberType(mContact, numberTypesFilter);
            String tag = getTagForPhoneType(type);
            len = tag.length();
            str = tag + ContactNumbers.getCurrentUri(mContact, numberTypesFilter).getUriString();
        }

        if (mFilterPattern != null) {
            stringToShow = new SpannableString(str);

            // highlight only when the pattern starts right after the tag (optionally after a '+')
            int i = str.indexOf(mFilterPattern);
            // Highlights only a match right after the label, or one character later when a '+'
            // follows the label. For example, with a 2-character label, str "xx+4812" and the
            // pattern "48": indexOf is 3, which is len+1, and charAt(2) is '+', so characters 3 to
            // 5 are highlighted.
            if (i == len ||
               (i == len + 1 && stringToShow.charAt(len) == '+')) {
            	stringToShow.setSpan(new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor), i, mFilterPattern.length() + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (stringToShow == null) {
            stringToShow = new SpannableString(str);
        }

        textView.setText(stringToShow);
    }
    
    /**
     * Shows the current number's URI without a type label. It also wires or clears the actions
     * icon and picks the avatar, depending on whether the contact has a Vippie login.
     */
    private void setNumberAndVippie(final Context context, TextView textView, int numberTypesFilter, final ImageView vippieActions, LinearLayout vippieActionsArea, ImageView avatar) {
        SpannableString stringToShow = null;
        final String str ;
        String vippielogin ;
        int len = 0;
        // str ends up empty when no number passes the filter or the current URI is null. In both
        // cases no highlight is possible.
        if (ContactNumbers.getNumbersCount(mContact, numberTypesFilter) > 0) {
            Uri tempUri = ContactNumbers.getCurrentUri(mContact, numberTypesFilter);
            if(tempUri!=null)
            {
            	
            	str =  tempUri.getUriString() ;
            }
            else
            	 str = "";
        }
        else{
        	str = "";
        }

        // containsVippieNumber returns the Vippie login or null, and the login is kept for
        // building the call target and the thumbnail path.
        if((vippielogin = VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(mContact.getPhones())) != null)
        {
            setupVippieActionsVisibility(vippieActions);
        	// The call target combines the login, the server for that login, and the displayed
        	// number normalised by prepareNumber.
        	SipUri uri = SipUri.create(vippielogin, SipServersManager.getServerForLogin(vippielogin),
					SipContactsSynchronizationManager.prepareNumber(str), "");
        	
        	setupVippieActionsListeners(context,vippieActions, vippieActionsArea,uri);
        	// The thumbnail file is tried unless the manager reports the text "null" as the
        	// filename. A file that fails to decode also falls back to setAvatarIcon.
        	if(!"null".equals(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename(vippielogin)))
        	{
        		Bitmap bm = BitmapFactory.decodeFile("/sdcard/Vippie/avatars/"+vippielogin+"_thumbnail.jpg");
                if(bm!=null)
                	avatar.setImageBitmap(bm);
                else
                	setAvatarIcon(avatar);
        	}
        	else{
        		setAvatarIcon(avatar);
        	}
        }
        else{
        	
        	// The listeners are removed because the row may be recycled from a Vippie contact.
        	// Otherwise a tap would still open that contact's popup.
        	deleteVippieActionsListeners(vippieActions, vippieActionsArea);
        	vippieActions.setVisibility(View.GONE);
        	setAvatarIcon(avatar);
        }
       
       
        


        if (mFilterPattern != null) {
            stringToShow = new SpannableString(str);

            // highlight only when the number starts with the pattern (optionally after a '+')
            int i = str.indexOf(mFilterPattern);
            // len stays 0 in this method, so this accepts a match at the start of the number, or
            // at index 1 when the number starts with '+'. For example, "+4812" with the pattern
            // "48" highlights characters 1 to 3.
            if (i == len ||
               (i == 1 && stringToShow.charAt(len) == '+')) {
            	stringToShow.setSpan(new BackgroundColorSpan(RegularContactEntryResources.mSelectionBgColor), i, mFilterPattern.length() + i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (stringToShow == null) {
            stringToShow = new SpannableString(str);
        }

        textView.setText(stringToShow);
    }
    
    /**
     * The whole clickable area forwards to the icon through performClick, so both open the same
     * popup for the same toUri.
     */
    private void setupVippieActionsListeners(final Context context,final ImageView vippieActions, LinearLayout vippieActionsArea, final SipUri toUri) {
        	
    		vippieActions.setOnClickListener (new View.OnClickListener() {
                @Override
                
                public void onClick(View view) {
                	showFreeActions(context, vippieActions,toUri);
                }
            });
            vippieActionsArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					vippieActions.performClick();
				}
			});
	}
    
    private void deleteVippieActionsListeners(final ImageView vippieActions, LinearLayout vippieActionsArea) {
    	
		vippieActions.setOnClickListener (null);
		vippieActionsArea.setOnClickListener(null);
    	
    }

	/**
	 * Builds a new popup for each tap, with its buttons bound to toUri, and anchors it to the
	 * icon's on-screen centre.
	 */
	protected void showFreeActions(Context context,final ImageView vippieActions, SipUri toUri) {
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.contact_actions, null);
		final PopupWindow pw = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setContactActionsPopupListeners(context,pw,layout,toUri);
			
		
		pw.setFocusable(true);
		pw.setTouchable(true);
	
		pw.setAnimationStyle(R.style.contacts_actions_animation);
		// A background drawable together with outside-touchable lets the popup receive
		// ACTION_OUTSIDE events, which the interceptor uses to dismiss it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		// This replaces the setFocusable(true) call above, so the popup opens non-focusable.
		pw.setFocusable(false);
        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    pw.dismiss();
                }
                // Returning false lets the touch continue to its normal handling after any
                // dismissal.
                return false;
            }
        });
        Rect r = new Rect();
        vippieActions.getGlobalVisibleRect(r);
        // getGlobalVisibleRect gives window coordinates, and the centre of that rectangle is the
        // reference point.
        int x = r.centerX();
        int y = r.centerY();
        
        Log.d("Contacts: clicked at x,y: " +x +" , "+ y);
         	// The dp offsets are converted to pixels for this display and subtracted from the
         	// centre. With NO_GRAVITY the result is the popup's top-left corner.
         	int x_offset = UIHelper.getDpAsPx(context, 68);	//dp
       	int y_offset = UIHelper.getDpAsPx(context, 67 );	//dp
    	 pw.showAtLocation(vippieActions, Gravity.NO_GRAVITY, x-x_offset, y-y_offset);
		    
    	 Log.d("Regular contact Entry: popup width: "+pw.getWidth()+" and height: "+pw.getHeight()+"offset x,y"+x+","+y);
    
		    
	}

	private void setContactActionsPopupListeners(final Context context,final PopupWindow pw, View layout, final SipUri toUri) {
		
		// Each action button first dismisses the popup and then starts its action with the same
		// toUri.
		ImageView freeCall =  (ImageView) layout.findViewById(R.id.contact_actions_call);
		ImageView freeVid =  (ImageView) layout.findViewById(R.id.contact_actions_video);
		ImageView freeSms =  (ImageView) layout.findViewById(R.id.contact_actions_sms);
		ImageView dismiss =  (ImageView) layout.findViewById(R.id.contact_actions_cancel);
		  
		freeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do free call
				Log.d("Contacts: free call clicked");
				pw.dismiss();
				// The call button and the video button differ only in the mode argument they pass,
				// 1 or 2.
				VippieApplication.makeCall(context,toUri,1);
			}
		});
		
		freeVid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free vid clicked");
				pw.dismiss();
				VippieApplication.makeCall(context,toUri,2);

			}
		});
		
		freeSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free sms clicked");
				pw.dismiss();
				VippieApplication.sendMessageWithLogin(context,toUri);

			}
		});
		
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Contacts: free actions popup dismissed");
				pw.dismiss();
			}
		});
		
	}

	/**
	 * A handler id of zero or less hides the button. Otherwise the button shows that icon and
	 * reports taps to the handler with this contact.
	 */
	private void setButtonIconName(ImageView button) {
        int id = mContactHandler.getIconButtonIconForContact(mContact);
        if (id <= 0) {
            button.setVisibility(View.GONE);
        } else {
            button.setImageResource(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContactHandler.onContactButtonClick(mContact);
                }
            });
        }
    }
    
    /**
     * display is never set true, so the IM icon is always GONE and the method always returns
     * false.
     */
    private boolean setImIcon(ImageView view) {
        
    	boolean display = false;
        
        view.setVisibility(display ? View.VISIBLE : View.GONE);
        return false;
    }
    
    /**
     * Only the first phone of type 5 is used. Its XMPP presence is looked up by URI string and
     * sets the icon, and then the method returns true.
     */
    private boolean setImIconForContact(Contact contact, ImageView view) 
    {
        if (contact != null) {
            for (Contact.Phone phone : contact.getPhones()) {
                if (phone.getType() == 5){
                    Uri uri = phone.getUri();
                    XmppPresence presence = VippieApplication.getXmppManager().getContactsRepository().getPresence(uri.getUriString());
                    
                    Log.v(String.format("RegularContactEntry: %s xmpp presence: %s", uri, presence));
                    
                    
                    int res = getImIconForXmppPresence(presence.getPresence());
                    view.setImageResource(res);

                    return true;
                }
            }
        }
        // contact not present in xmpp database
        return false;
    }
    
    /**
     * Codes 2 and 4 give the online icon, 5 gives do-not-disturb, and any other value gives away.
     * The position of the default label has no effect in Java.
     */
    private int getImIconForXmppPresence(int presence )
    {
        final int res;
        switch(presence)
        {
            case 2:
            case 4:
                res=R.drawable.ic_xmpp_online;
                break;
                
            default:
                res=R.drawable.ic_xmpp_away;
                break;

            case 5:
                res=R.drawable.ic_xmpp_dnd;
                break;
            
        }
        return res;
    }
    
    /**
     * Type codes 1 to 4 map to the cached short labels, and any other code gets the "other" label.
     */
    private String getTagForPhoneType(int type) {
        switch (type) {
        case 2:
            return RegularContactEntryResources.mPhoneTypeHome;

        case 4:
            return RegularContactEntryResources.mPhoneTypeWork;

        case 3:
            return RegularContactEntryResources.mPhoneTypeMobile;
            
        case 1:
            return RegularContactEntryResources.mPhoneTypeSipUri;
        default:
            return RegularContactEntryResources.mPhoneTypeOther;
        }
    }

    @Override
    public String getDisplayName() {
        
        return mContact.getDisplayName();
    }

    /**
     * A whitespace-only filter counts as no filter. Clearing the filter empties the markers, sets
     * the current phone back to index 0, and always matches.
     */
    @Override
    public boolean setFilter(String filter) {
        if (filter != null && filter.trim().equals("")) {
            filter = null;
        }
        mFilterPattern = filter;
        if (filter == null) {
            mMarkers.clear();
            mContact.setCurrentPhone(0);
            return true;
        } else {
            return compare(filter);
        }
    }

    @Override
    public boolean setFilter(String filter, boolean vippieOnly) {
        if (filter != null && filter.trim().equals("")) {
            filter = null;
        }
        mFilterPattern = filter;
         return compare(filter, vippieOnly);
    }

    
    private boolean compare(final String paternStr) {
    	return compare(paternStr, false);
    }
    private boolean compare(final String paternStr, boolean vippieOnly) {
        /**
         * compare algorithm:
         * 1. check for substring match of each space delimited pattern part in contact's name
         * 2. if none, check for keypad digit match of pattern parts against the name's words
         * 3. finally check for number match
         */
    	boolean containsvippie = false;
    	// With vippieOnly set, each match below also requires containsvippie. Without it, every
    	// match counts.
    	if(vippieOnly)
        	if(VippieApplication.getSipManager().getSipContactsSynchronizationManager().containsVippieNumber(mContact.getPhones(),true) != null)
        		containsvippie = true;
        
    	boolean res = false;
        if (paternStr != null) {
            // Matching is case-insensitive because both the pattern and the name are lowercased.
            String patern = paternStr.toLowerCase();
            // The parts are split from the trimmed pattern at runs of spaces, so there is no empty
            // part, which would be found at index 0 of any name.
            String[] parts = patern.trim().split(" +");

            mMarkers.clear();
            String nameHolder = getDisplayName().toLowerCase();

            if (nameHolder != null) {
                int i=0;
                while(i < parts.length)
                {
                	// Each part found anywhere in the name adds its own marker. A single part
                	// found is enough for a match, even if other parts are not found.
                	int idx = nameHolder.indexOf(parts[i]);
                	if((idx >= 0)&&((containsvippie&&vippieOnly)||(!vippieOnly)))
                	{
                		int endInd = idx + parts[i].length();
                		mMarkers.add(new Marker(idx, endInd));
                		res = true;
                	}
                	i++;
                }

                if(!res)
                {
                	// The name is cut into runs of non-whitespace characters between i and j.
                	// Pattern parts are tried in order, and the next part is taken only after the
                	// current one matches a word.
                	char[] name = nameHolder.toLowerCase().toCharArray();
                	int n = name.length;
                	i = 0;
                    
                    // no substring match, so try a keypad digit match against the name's words
                	Iterator<String> it = Arrays.asList(parts).iterator();

                	String patternPart = it.next();

                	
                	
                	while(i<n) {
                		System.out.println("Pattern part = "+patternPart);
                		
                		
                		// skip whitespaces
                		while (i < n && isWhite(name[i]))
                			i++;
                		int j=i;	    		

                		// skip word characters
                		while (j < n && !isWhite(name[j]))
                			j++;
                		// For example, the pattern "56" against "john smith": the word "john"
                		// matches because 'j' is on key 5 and 'o' is on key 6. The marker (0,2) is
                		// added, and with no parts left, res becomes true.
                		if(compareName(name,i,j,patternPart.toLowerCase().toCharArray())&&((containsvippie&&vippieOnly)||(!vippieOnly)))
                		{
                			mMarkers.add(new Marker(i, i + (patternPart).length()));
                			if (it.hasNext()) {
                				patternPart = it.next();
                			}
                			else{
                				// res becomes true only when the last part matches. Each earlier
                				// part needs to match a later word than the one before.
                				res = true;
                				
                			}

                		}

                		// Moving to j, the end of this word, means the next part can only match a
                		// later word.
                		i = j;	
                	}

                }
            }	
        	
        	// This number check runs whether or not the name matched. The first phone that starts
        	// with the pattern, or with '+' and the pattern, becomes the contact's current phone,
        	// which the row then displays.
        	int i = 0;
            for (Contact.Phone phone : mContact.getPhones()) {
                if (phone.getUri().getUriString().startsWith(patern) &&((containsvippie&&vippieOnly)||(!vippieOnly))) {		
                	res = true;
                	mContact.setCurrentPhone(i);
                	break;
                }
                
                // For example, the pattern "48" matches the number "+48123" here. That phone's
                // index is passed to setCurrentPhone.
                if (phone.getUri().getUriString().startsWith("+"+patern)&&((containsvippie&&vippieOnly)||(!vippieOnly))) {
                    res = true;
                    mContact.setCurrentPhone(i);
                    break;
                }
                i++;
            }
             

            return res;
        }
        
        
        res = true;
        if(vippieOnly)
        	res = containsvippie;

        return res;
    }

    /**
     * Checks that the word from begin to end is at least as long as the pattern, and that each of
     * its first pattern.length characters equals the pattern character or lies on that digit's
     * phone-keypad letters. The digit '0' stands for '+'.
     */
    private static boolean compareName(final char[] name, final int begin, final int end, final char[] patern) {
        int w = end - begin;
        int n = patern.length;

        if (w >= n) {
            for (int i = 0; i < n; i++) {
                char p = patern[i];
                char c = name[begin + i];

                // Equal characters pass before the switch, so digits in the name match themselves.
                // Any other pattern character that differs goes to the default case and fails.
                if (p != c) {
                switch (p) {
                case '0':
                    if ((c != '+')) {
                        return false;
                    }
                    break;
                case '2':
                    if ((c != 'a') && (c != 'b') && (c != 'c')) {
                        return false;
                    }
                    break;
                case '3':
                    if ((c != 'd') && (c != 'e') && (c != 'f')) {
                        return false;
                    }
                    break;
                case '4':
                    if ((c != 'g') && (c != 'h') && (c != 'i')) {
                        return false;
                    }
                    break;
                case '5':
                    if ((c != 'j') && (c != 'k') && (c != 'l')) {
                        return false;
                    }
                    break;
                case '6':
                    if ((c != 'm') && (c != 'n') && (c != 'o')) {
                        return false;
                    }
                    break;
                case '7':
                    if ((c != 'p') && (c != 'q') && (c != 'r') && (c != 's')) {
                        return false;
                    }
                    break;
                case '8':
                    if ((c != 't') && (c != 'u') && (c != 'v')) {
                        return false;
                    }
                    break;
                case '9':
                    if ((c != 'w') && (c != 'x') && (c != 'y') && (c != 'z')) {
                        return false;
                    }
                    break;
                default:
                    return false;
                }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Only newline, tab and space split the name into words. Other whitespace counts as part of a
     * word.
     */
    private static boolean isWhite(final char c) {
        switch (c) {
        case '\n':
        case '\t':
        case ' ':
            return true;
        default:
            return false;
        }
    }

    @Override
    public IContactEntryClickHandler getClickHandler() {
        return mContactHandler;
    }
    
    @Override
    public IContactEntryContextMenuHandler getContextMenuHandler() {
        return mContactHandler;
    }

    /**
     * Factory returning the entry as its base type.
     */
    public static ContactEntry create(final Contact c, IRegularContactEntryHandler handler) {
        return new RegularContactEntry(c, handler);
    }

    public Contact getContact() {
        return mContact;
    }
    
    public void setContact(Contact contact){
    	mContact = contact;
    }
    
    @Override
    public String getSipUri(){
    	
    	return mContact.getSipUri().getUriString();
    	
    }
    
    /**
     * A start index (inclusive) and an end index (exclusive) in the lowercased display name,
     * matching SPAN_EXCLUSIVE_EXCLUSIVE.
     */
    private class Marker {
        int start;
        int end;

        public Marker(int start, int end) {
            this.start = start;
            this.end  = end;
        }
    }

	@Override
	public boolean setViewForPick() {
		
		mShowVippieActions = false;
		
		return false;
	}
}
