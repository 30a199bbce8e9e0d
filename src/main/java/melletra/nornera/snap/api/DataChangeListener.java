/*
 * Callback receiving DataChangeInfo; registered through Channel.setDataChangeListener.
 */
package melletra.nornera.snap.api;

import melletra.nornera.snap.common.DataChangeInfo;

public interface DataChangeListener
{
    void dataChanged(DataChangeInfo dataChangeInfo);    
}
