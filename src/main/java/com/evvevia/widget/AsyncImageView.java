/*
 * Shows an image loaded by URL, with an optional default drawable as the fallback. setURL asks the
 * shared ImageContainer for the bitmap and passes this view as the delegate. A bitmap that comes
 * back at once is shown directly; otherwise the default stays until onReceived or onError fires.
 * Those callbacks act only when their URL matches the one last set, so a late reply for an earlier
 * URL is dropped.
 */
package com.evvevia.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evvevia.util.ImageContainer;

public class AsyncImageView extends ImageView implements ImageContainer.ImageContainerDelegate
{
	String _url;
	Drawable _defaultImage;
	
    public AsyncImageView(Context context) {super(context);}

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    
    public AsyncImageView(Context context, String sURL) {
        super(context);
    	if(sURL != null) setURL(sURL, 0);
    }
    
    /**
     * Both attributes are read with a null namespace, so they are matched by bare name with no
     * namespace prefix.
     */
    private void init(Context con, AttributeSet attrs){
        
        String sURL = null;
        
        if(attrs != null)
        	sURL = attrs.getAttributeValue(null, "url");
        
        if(sURL != null) setURL(sURL, 0);
        
        int id = 0;

        if(attrs != null)
        	id = attrs.getAttributeResourceValue(null, "default_image", 0);
        
        setDefaultImage(id);
        
    }
    
    /**
     * Changes the remembered URL so the next setURL call fetches again, even for the address it
     * held before, instead of returning early.
     */
    public void emptyURL(){ this._url = ""; }

	public void setDefaultImage(int id){
		_defaultImage = (id != 0)? getContext().getResources().getDrawable(id) : null;
	}
		
	public void setURL(String sURL, int maxSize){

		// An unchanged URL returns here, so repeated calls, for example from list rebinding, do
		// not start another fetch.
		if(_url != null && _url.equals(sURL)) return;
		
		this._url = sURL;
		
		// A null or empty URL shows the default drawable and skips the container entirely.
		if(sURL == null || sURL.length() == 0){
			setImageDrawable(_defaultImage);
			return;
		}
		
		ImageContainer ic = ImageContainer.instance();
		Bitmap bm = ic.get(getContext(), sURL, maxSize, this);

		if(bm != null) setImageBitmap(bm);
		else setImageDrawable(_defaultImage);
		
	}
	
	public String getURL(){ return _url; }

	public void onImageCompleted(Bitmap bm)
	{
		if(bm == null)
			setImageDrawable(_defaultImage);
		else
			setImageBitmap(bm);
	}
	
	/**
	 * compareTo returning 0 means an exact string match; with no current URL the reply is ignored.
	 */
	public void onReceived(String sURL, Bitmap bm) {
		if(getURL()!=null && getURL().compareTo(sURL)==0)
			onImageCompleted(bm);
	}
	
	public void onError(String sURL){
		if(getURL()!=null && getURL().compareTo(sURL)==0)
			onImageCompleted(null);
	}
}
