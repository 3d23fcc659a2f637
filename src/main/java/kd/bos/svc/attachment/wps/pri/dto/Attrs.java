/*
 * Holds a single cache-time string with a plain getter and setter.
 */
package kd.bos.svc.attachment.wps.pri.dto;

public class Attrs {
	private String cachetime;
	
	public String getCachetime() {
		return cachetime;
	}

	public void setCachetime(String cachetime) {
		this.cachetime = cachetime;
	}

}
