/*
 * Holds one vehicle's id, label, favourite flag, position and alert list as a serializable bean.
 * Its own writeObject and readObject keep the alert list out of the serialized form, so a vehicle
 * read back from a stream always has null alerts and must have them loaded again.
 */
package com.briratro.android.data.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CVehicle implements Serializable {
    private static final long serialVersionUID = 5364012431664658102L;
    
    public int getId() {
        return id; 
    }
    public void setId(int vehicleId) {
        this.id = vehicleId;
    }      
    private int id;
    
    public String getLabel() {
        return label; 
    }
    public void setLabel(String label) {
        this.label = label;
    }
    
    private String label;
    
    public boolean isFavourite() {
        return favourite; 
    }
    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
    
    private boolean favourite;
    
    public CPosition getPosition() {
        return position; 
    }
    public void setPosition(CPosition position) {
        this.position = position;
    }
        
    private CPosition position;
    
    public List<CAlert> getAlerts() {
        return alerts; 
    }
    public void setAlerts(List<CAlert> alerts) {
        this.alerts = alerts;
    }
        
    private List<CAlert> alerts;    
    
    /**
     * Forces alerts to null after the default fields are read, so a deserialized vehicle never
     * carries an alert list.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		alerts = null;
	}

	/**
	 * Nulls alerts only while defaultWriteObject runs, so the list is not written. The finally
	 * puts the caller's list back even when writing throws, which leaves the live object
	 * unchanged.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		List<CAlert> temp = alerts;
		alerts = null;
		try {
			oos.defaultWriteObject();
		} finally {
			alerts = temp;
		}
	}
}
