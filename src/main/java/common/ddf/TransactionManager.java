/*
 * Coordinates one client transaction at a time over distributed data: it acquires remote locks per
 * home, collects changes from cloned objects, and then commits or rolls back each home. A caller
 * first claims the single transaction slot with transaction(), then calls lock() and dataCloned()
 * as it works, and ends with commit() or rollback(), all guarded by fTransactionMonitor. Lock
 * items are grouped per home ID in fCurrentLockItemList; commit and rollback drain that list home
 * by home, and finalizeTransaction frees the slot only once the list is empty. A LockRefresher
 * thread resends held locks while a transaction is open. Separately, fLockedObjects tracks objects
 * locked by other transactions, and a LockRefreshChecker thread drops those whose refresh stamp
 * has aged out.
 */
package common.ddf;

import common.ddf.commands.CommitTransaction;
import common.ddf.commands.LockData;
import common.ddf.commands.RollbackTransaction;
import common.utils.Log;
import common.utils.Logger;

import java.util.Vector;

public class TransactionManager extends Loggable {
  
    /**
     * Sentinel meaning "no transaction is active"; fTransaction is compared to it by identity, so
     * it is never null after construction.
     */
    private Transaction   fNoTransaction;
    private Transaction   fTransaction;
    /**
     * Guards fTransaction, fCommitStarted, fClonedObjects and fCurrentLockItemList, and is the
     * wait/notify object for callers queued in transaction().
     */
    private Object        fTransactionMonitor = new Object();
    /**
     * Data objects whose clones hold uncommitted edits; duplicates are not filtered, and entries
     * leave only through removeAllClones.
     */
    private Vector        fClonedObjects;
    /**
     * Objects locked by some transaction, each tied to it through getLocker(); guarded by
     * synchronizing on this Vector itself rather than on fTransactionMonitor.
     */
    protected Vector      fLockedObjects;
    private LockRefresher fLockRefresher = null;
    private LockRefreshChecker fLockRefreshChecker = null;
    /**
     * Set once any home in the current transaction has been sent a commit; after that, a home
     * without changes is no longer rolled back.
     */
    private boolean       fCommitStarted;
    
    /**
     * Interval between lock refresh rounds sent by LockRefresher.
     */
    private static final long LOCK_REFRESH_MILLIS    = 10000;
    /**
     * Used three ways: 30 one-second waits in transaction(), the age limit for a stale lock, and,
     * plus 10 s, the LockRefreshChecker period.
     */
    private static final long TRANSACTION_TIMEOUT_MILLIS = 30000;
    
    /**
     * Handed out by getLockSyncMonitor; nothing in this class synchronizes on it.
     */
    private Object fLockSyncMonitor;
    /**
     * One ChangedListsOfHID per home with held lock items; an empty Vector means no active locks.
     */
    protected Vector fCurrentLockItemList;
    
    /**
     * Stack trace of the last transaction, commit or rollback call, printed when transaction()
     * gives up waiting.
     */
    private String    fLastCallStack;
    

    /**
     * Points fTransaction at the sentinel so the manager starts with no active transaction.
     */
    public TransactionManager()
    {
        super();
        fClonedObjects = new Vector();
        fLockSyncMonitor = new Object();
        fLockedObjects = new Vector();
        fCurrentLockItemList = new Vector();
        fNoTransaction = (Transaction)Core.instantiate("Transaction");
        fNoTransaction.setHostName("none");
        fNoTransaction.setUserName("no transaction");
        fTransaction = fNoTransaction;
    }
    
    
    /**
     * Claims the single transaction slot for the given transaction, waiting while another one
     * holds it; the returned Result has code 12 if the slot never frees.
     */
    public Result transaction(Transaction transaction)
    {
        log("START transaction: ");
        incrLogLevel();
        transaction.log();
        decrLogLevel();
        
        Result res = (Result)Core.instantiate("Result");
    
        synchronized( fTransactionMonitor )
        {
            int tryCount = 0;
            // With 30000/1000 the loop allows at most 30 one-second waits, so a caller gives up
            // after about 30 s; an interrupt also uses up one try.
            while( fTransaction!=fNoTransaction && tryCount++<TRANSACTION_TIMEOUT_MILLIS/1000/*seconds*/)
            {
                try {
                    log("transaction busy, allocator:");
                    fTransaction.log();
                    log("go wait millis");
                    fTransactionMonitor.wait(1000);
                    log("transaction state changed or timed out");
                } catch ( InterruptedException e ) {
                    // Empty
                }
            }
            if( fTransaction==fNoTransaction )
            {
                // Commit state starts fresh so the first home without changes can still be rolled
                // back.
                fTransaction     = transaction;
                fCommitStarted = false;
            } else {
                log("ERROR: transaction is still busy: "+fLastCallStack);
                res.setCode(12);
                res.setErrorText("transaction is busy");
            }
            // Recorded whether or not the slot was obtained, so the next busy error shows the most
            // recent claimant.
            fLastCallStack = Core.getStackTrace();
        }
    
        return res;
    }

    /**
     * Commits only when the caller owns the slot; otherwise returns code 12 and leaves the
     * transaction untouched.
     */
    public Result commit(Transaction transaction)
    {
        incrLogLevel();
        
        fLastCallStack = "Commit: "+Core.getStackTrace();
        
        Result res = (Result)Core.instantiate("Result");
        synchronized( fTransactionMonitor )
        {
            if( fTransaction==transaction)
            {
                res = doCommit(transaction);
            } else {
                res.setCode(12);
                res.setErrorText("commiter is no transaction owner");
            }
            // Checked before leaving the monitor, so no other thread changes this state meanwhile.
            if( fTransaction==fNoTransaction &&
                getClonedObjectCount()>0 )
            // clones are still registered after the transaction ended;
            // drop all of them once too many have piled up
            {
                Log.debug("Transaction ERROR clone count: "+getClonedObjectCount()+" after commit");
                // Clones are only logged until more than 5000 are left over; then all are dropped,
                // using -1 to match every home.
                if( getClonedObjectCount()>5000 )
                {
                    removeAllClones(-1);
                }
            }
        }
    
        return res;
    }    

    /**
     * Rolls back every home for the owning transaction and frees the slot; a non-owner gets code
     * 12 and nothing changes.
     */
    public Result rollback(Transaction transaction)
    {
        log("START rollback, transaction object: "+transaction);
        incrLogLevel();
        
        fLastCallStack = "Commit: "+Core.getStackTrace();
        
        Result res = (Result)Core.instantiate("Result");
        synchronized( fTransactionMonitor )
        {
            if( fTransaction==transaction)
            {
                doRollback(transaction);
                // Frees the slot even when doRollback's finalizeTransaction skipped the reset
                // because of a stamp mismatch.
                resetTransaction();
            } else {
                log("fTransaction: "+fTransaction);
                res.setCode(12);
                res.setErrorText("rollbacker is no transaction owner");
            }
        }
        
        decrLogLevel();
        
        log("END rollcack");
        return res;
    }    

    /**
     * Requests a remote lock on data for the owning transaction and records the lock item under
     * the data's home ID so commit, rollback and refresh can find it; returns the home's result,
     * or code 12 or 13 for local refusals.
     */
    public Result lock( DistributedData data, 
                        int             flags,
                        Transaction     transaction )
    {
        if( Core.mustBeLogged(data.getDataName()))
        {
            log("START lock of "+data.getDataName()+
                " transaction object: "+transaction);
            incrLogLevel();
        }
            
        // An object already locked returns success without a new lock item or any remote call.
        if( data.isLocked() )
        {
            log("lock: WARNING: object alredy locked: "+data.getDataName() );
            Result res = (Result)Core.instantiate("Result");
            res.setCode(0);
            return res;
        }
        
        if( !data.isMounted() )
        {
            Result res = (Result)Core.instantiate("Result");
            res.setCode(13);
            res.setErrorText("object not mounted");
            if( Core.mustBeLogged(data.getDataName()))
            {
                log("lock ERROR: object not mounted");
                decrLogLevel();
            }
            return res;
        }
    
        Result res;
        
        DistributedList lil;
        synchronized( fTransactionMonitor )
        {
            // The ownership check and all list changes happen under the monitor, so the refresher
            // cannot resend a half-built list.
            if( fTransaction!=transaction)
            {
                res = (Result)Core.instantiate("Result");
                res.setCode(12);
                res.setErrorText("locker is no transaction owner");
            } else {
                
                LockItem li = (LockItem)Core.instantiate("LockItem");
                li.setLockKeyData(data);
                li.setFlags(flags);
                li.setHomeHID(data.getHomeHID());
                // A home ID of 0 is only logged; the lock request is still sent to that home.
                if( data.getHomeHID()==0 )
                {
                    log("lock: !!!!!!!!!!!!!!!!!!!!!! ERROR: HID == 0L" );
                }
                
                log("lock: lookup hid: "+data.getHomeHID() );
                // Lock items are grouped by home, so each home gets one list that refresh, commit
                // and rollback address as a unit.
                lil = lookupChangedList(data.getHomeHID());
                if( lil==null )
                {
                    lil = Core.newDistributedList();
                    lil.setHomeHID(data.getHomeHID());
                    fCurrentLockItemList.addElement(
                        new ChangedListsOfHID(data.getHomeHID(),lil));
                    log("lock: add new element, hid: "+data.getHomeHID() );
                }
                lil.addElement(li);

                LockData ld = (LockData)Core.instantiate("LockData");
                LockDetails det = (LockDetails)Core.instantiate("LockDetails");
                // The request holds only the new item, while LockRefresher later resends the whole
                // list for the home.
                det.addLockItem(li);
                det.setLockerTransaction( transaction );
                ld.setHomeHID(data.getHomeHID());
                ld.setData(det);
    
                if( Core.mustBeLogged(data.getDataName()))
                {
                    log(" lock data request: ");
                    incrLogLevel();
                    ld.log();
                    decrLogLevel();
                }
        
                Response resp = (Response)Core.instantiate("Response");
                ld.send(resp);
        
                res = resp.getResult();
                if( Core.mustBeLogged(data.getDataName()))
                {
                    log(" lock data response: ");
                    incrLogLevel();
                    resp.log();
                    decrLogLevel();
                }
                
                LockDetails ldetails = (LockDetails)resp.getData();
                if( res!=null )
                {
                    res.setDetails(ldetails);
                }
                // For a CachedDataList the home returns exactly one item carrying the next ID,
                // which becomes the list's next key; any other item count leaves the key
                // unchanged.
                if( res!=null &&
                    res.getCode()==0 &&
                    data instanceof CachedDataList )
                {
                    DistributedList liList = ldetails.getLockItems();
                    if( liList!=null && liList.size()==1)
                    {
                        LockItem lli = (LockItem)liList.elementAt(0);
                        log(" set next key to: "+lli.getNextID());
                        ((CachedDataList)data).setNextKey( lli.getNextID() );
                    }
                }

                if( res!=null &&
                    res.getCode()==0 )
                {
                    data.setLocked(true);
                    // One refresher serves the whole transaction; it is started only on the first
                    // successful lock and never on the home service.
                    if( fLockRefresher==null && !Core.isHomeService() )
                    {
                        fLockRefresher = new LockRefresher(transaction);
                        fLockRefresher.start();
                    }
                } else {
                    // A refused lock or missing result takes the item out again, so neither
                    // refresh nor commit addresses it.
                    lil.removeElement(li);
                }
                
            }
        }
        
        if( Core.mustBeLogged(data.getDataName()))
        {
            log("lock result: ");
            incrLogLevel();
            if( res!=null )
            {
                res.log();
            } else {
                log(" NULL RESULT!!!!!!!!!!!");
            }
            decrLogLevel();
            // This second decrement balances the increment made when the lock was first logged.
            decrLogLevel();
            log("END lock");
        }

        
        return res;
    }

    
    // registers a cloned data object with the current transaction
    public Result dataCloned( DistributedData data, Transaction transaction )
    {
        Result res = (Result)Core.instantiate("Result");
        
        synchronized( fTransactionMonitor )
        {
            // A null transaction skips the ownership check, so a clone is registered even when no
            // transaction is passed.
            if( transaction!=null && fTransaction!=transaction)
            {
                res.setCode(12);
                res.setErrorText("cloner is no transaction owner");
            } else {
                fClonedObjects.addElement(data);
            }
        }
        
        return res;
    }    
    
    
    /**
     * Detaches and drops the clones of all registered objects of one home, or of every home when
     * hid is -1, and unlocks each object and its container.
     */
    private void removeAllClones(long hid)
    {
        for( int i=0; i<fClonedObjects.size(); i++ )
        {
            DistributedData dd = (DistributedData)fClonedObjects.elementAt(i);
            if( dd.getHomeHID()==hid || hid==-1 )
            {
                if( dd instanceof DistributedList )
                {
                    DistributedList l = null;
                    l = (DistributedList)dd.getClone();
                    if( l!=null )
                    {
                        l.setContainer(null);
                        l.setParent(null);
                        l.resetChildren();
                    }
                    l = null;
                    ((DistributedList)dd).setClone(l);
                } else
                {
                    DistributedData cd = dd.getClone();
                    if( cd!=null )
                    {
                        cd.setContainer(null);
                        cd.setParent(null);
                        cd.resetChildren();
                    }
                    dd.setClone( (DistributedData)null );
                }
                dd.setLocked(false);
                if( dd.getContainer()!=null )
                {
                    dd.getContainer().setLocked(false);
                }
                // Decrementing i keeps the loop on the element shifted into this slot by the
                // removal.
                fClonedObjects.removeElementAt(i);
                i--;
            }
        }
    }
    
    
    
    /**
     * Commits each home in turn and stops at the first failure; the transaction is finalized here
     * only on failure, when there was nothing to commit, or on the server side.
     */
    private Result doCommit( Transaction tr )
    {
        if( tr!=null &&
            fTransaction!=fNoTransaction &&
            fTransaction.equals(tr) )
        {
            Result res = null;
            boolean commitBroken = false;
            for( int i=0; i<fCurrentLockItemList.size(); i++ )
            {
                ChangedListsOfHID clh = (ChangedListsOfHID)fCurrentLockItemList.elementAt(i);
                // Flags are cleared and the entry removed before the home is committed, so a
                // finalizeTransaction reached from doCommit(tr, hid) sees only the homes still
                // pending.
                resetAllLockFlags(clh.getList());
                fCurrentLockItemList.removeElementAt(i);
                i--;
                res = doCommit(tr,clh.getHid()); 
                // A null result or non-zero code stops the loop, and later homes stay in
                // fCurrentLockItemList uncommitted.
                if( res==null || res.getCode()!=0 )
                {
                    commitBroken = true;
                    break;
                }
            }
            
            // The refresher stops when the commit broke or no homes remain.
            if( commitBroken || noMoreActiveLock() )
            {
                if( fLockRefresher!=null )
                {
                    fLockRefresher.setDestroyed();
                    fLockRefresher = null;
                }
            }
            // res is still null only when fCurrentLockItemList was empty, i.e. nothing was locked;
            // a fresh Result is then passed to the listener.
            if( res==null || commitBroken || Core.isServerSide() )
            {
                // Finalize here when the commit failed or nothing was committed,
                // and always on the server side.
                if( res==null )
                {
                    res = (Result)Core.instantiate("Result");
                }
                finalizeTransaction(res, tr);
            }
            
            return res;
        } else
        {
            return (Result)Core.instantiate("Result");
        }
    }

    
    /**
     * Rolls back every home, clears every remaining lock entry even after a failure, stops the
     * refresher and finalizes with a fresh Result.
     */
    private Result doRollback( Transaction tr )
    {
        if( tr!=null &&
            fTransaction!=fNoTransaction &&
            fTransaction.equals(tr) )
        {
            Result res = null;
            for( int i=0; i<fCurrentLockItemList.size(); i++ )
            {
                ChangedListsOfHID clh = (ChangedListsOfHID)fCurrentLockItemList.elementAt(i);
                resetAllLockFlags(clh.getList());
                log("START ROLLBACK FOR HID: "+clh.getHid());
                res = doRollback(tr,clh.getHid()); 
                fCurrentLockItemList.removeElementAt(i);
                i--;
                // Code 17 counts as success here, like 0; any other code or a missing result is
                // logged and stops the loop, and the later homes are then cleared below.
                if( res!=null && (res.getCode()==0 || res.getCode()==17))
                {
                    log("END ROLLBACK FOR HID: "+clh.getHid());
                } else
                {
                    log("ERROR: ROLLBACK FAILED:");
                    if( res!=null )
                    {
                        res.log();
                    }
                    break;
                }
            }
            // Homes left after a break are not sent a rollback; only their local lock flags are
            // cleared and their entries removed, so finalizeTransaction sees no active locks.
            while( !noMoreActiveLock() )
            {
                resetAllLockFlags(((ChangedListsOfHID)fCurrentLockItemList.elementAt(0)).getList());
                fCurrentLockItemList.removeElementAt(0);
            }

            if( fLockRefresher!=null )
            {
                fLockRefresher.setDestroyed();
                fLockRefresher = null;
            }
            
            // The per-home results are dropped; the listener always receives a new Result.
            res = (Result)Core.instantiate("Result");
            finalizeTransaction(res, tr);
            
            return res;
        } else
        {
            log("ROLLBACK invalid transaction "+tr);
            return (Result)Core.instantiate("Result");
        }
    }
    
    
    /**
     * Clears only the local locked flag of each item's data; null items and items without data are
     * skipped.
     */
    private void resetAllLockFlags( DistributedList list )
    {
        LockItem li;
        DistributedData dd;
        for( int i=0; i<list.size(); i++ )
        {
            li = (LockItem)list.elementAt(i);
            if( li!=null )
            {
                dd = li.getLockKeyData();
                if( dd!=null )
                {
                    dd.setLocked(false);
                }
            }
        }
    }    
    
    /**
     * Ends the transaction only when no homes have active locks and the given transaction's stamp
     * matches the active one; it then calls the end-of-transaction listener with res and frees the
     * slot.
     */
    public void finalizeTransaction(Result res, Transaction tr )
    {
        synchronized( fTransactionMonitor )
        {
            // Cleared even when nothing is finalized.
            fCommitStarted = false;

            logApplet("finalizeTransaction active lock count: "+fCurrentLockItemList.size());
            if( noMoreActiveLock() &&
                fTransaction!=fNoTransaction )
            {
                logApplet("finalizeTransaction: active transaction:");
                // Matching is by stamp, not identity, so a transaction object carrying the same
                // stamp also ends the active transaction.
                if( fTransaction.getStamp()==tr.getStamp() )
                {
                    logApplet("finalizeTransaction: looking for EOT listeners...");
                    if( fTransaction.getEndOfTransactionListener()!=null )
                    {
                        logApplet("CALL TRANSACTION LISTENER "+fTransaction.getEndOfTransactionListener());
                        fTransaction.getEndOfTransactionListener().endOfTransaction(res);
                    } else
                    {
                        logApplet("finalizeTransaction: no EOT listener found");
                    }
                    resetTransaction();
                } else
                {
                    logApplet("finalizeTransaction: NO STAMP MATCH WITH received transaction:");
                }
            } else
            {
                logApplet("finalizeTransaction: NOTHING TO FINALIZE noMoreActiveLock():"+noMoreActiveLock());
                logApplet("finalizeTransaction: fTransaction:"+fTransaction);
                logApplet("finalizeTransaction: fNoTransaction:"+fNoTransaction);
            }
        }
    }    

    
    
    
    /**
     * For one home, gathers the changes between each registered object and its clone, discards
     * those clones, and sends them in one CommitTransaction; a home without changes is rolled back
     * instead if no commit was sent yet.
     */
    private Result doCommit( Transaction tr, long hid )
    {
        incrLogLevel();
        
        Log.debug("doCommit: cloned distributed data item count: "+fClonedObjects.size());
        
        Result res = (Result)Core.instantiate("Result");
        DistributedList changeList = null;
        DistributedData dd;
        ChangedData cd = null;
        for( int i=0; i<fClonedObjects.size(); i++ )
        {
            dd = (DistributedData)fClonedObjects.elementAt(i);
            // Objects of other homes stay registered for their own pass.
            if( dd.getHomeHID()!=hid )
            {
                if( dd.getHomeHID()==0 )
                {
                }
                continue;
            }
            
            Log.debug("CHECK data: "+dd.getDataName()+( dd.getKey()!=null ? "-"+dd.getKey() : "" ) );
            incrLogLevel();
            // Objects with no changes give null and add nothing to the commit.
            cd = Core.getCache().getChanges(dd,dd.getClone(),true);
            decrLogLevel();
            
            if( cd!=null )
            {
                if( changeList==null )
                {
                    changeList = 
                        Core.newDistributedList();
                }
                Log.debug("ADD CHANGE DATA: "+cd);
                changeList.addElement( cd );
            }
        }
        // Clones of this home are dropped whether or not anything changed, so edits not sent here
        // are gone.
        removeAllClones(hid);
        
        if( changeList!=null )
        {
            // From here on, later homes without changes return a fresh Result instead of being
            // rolled back.
            fCommitStarted = true;
            CommitTransaction commitData 
                = (CommitTransaction)Core.instantiate("CommitTransaction");
            commitData.setHomeHID(hid);
            commitData.setData(changeList);
            commitData.setTransaction(tr);
            
            Response resp = (Response)Core.instantiate("Response");
            commitData.send(resp);
            
            res = resp.getResult();
            
        } else if( !fCommitStarted )
        {
            // no change in this home, and this
            // commit was not executed for any change in home
            res = doRollback(tr,hid);
            if( res!=null )
            {
                res.setCode(17);
                finalizeTransaction(res,tr);
                res.setCode(0);
            }
        }

        Log.debug("commit finalized, changed items: "+( changeList!=null ? changeList.size() : 0 ));
        decrLogLevel();
        return res;
    }
  
    
    /**
     * Drops the home's clones first, so local edits are discarded even if the rollback request
     * fails, then returns the home's result, which may be null.
     */
    private Result doRollback( Transaction tr, long hid )
    {
        Result res = (Result)Core.instantiate("Result");
        
        removeAllClones(hid);
        RollbackTransaction rb=(RollbackTransaction)Core.instantiate("RollbackTransaction");
        rb.setTransaction(tr);
        rb.setHomeHID(hid);
        Response resp = (Response)Core.instantiate("Response");
        rb.send(resp);
        res = resp.getResult();
    
        return res;
    }    
 
    
    /**
     * True when no home holds lock items for the current transaction.
     */
    private boolean noMoreActiveLock()
    {
        return fCurrentLockItemList.size()==0;
    }    
    
    /**
     * Frees the slot and wakes one thread waiting in transaction(); the others wake on their
     * one-second timeout.
     */
    private void resetTransaction()
    {
        synchronized( fTransactionMonitor )
        {
            log("FINISH TRANSACTION: ");
            if( fTransaction!=null )
            {
                fTransaction.log();
            } else
            {
                log("no transaction");
            }
            fTransaction = fNoTransaction;
            fTransactionMonitor.notify();
        }
    }
  
    /**
     * Gives callers a shared object to synchronize on.
     */
    public Object getLockSyncMonitor()
    {
        return fLockSyncMonitor;
    }
     
  
    /**
     * Releases every tracked object locked by the matching transaction; objects of other
     * transactions and objects without a locker stay in the list.
     */
    public void unlockAll( Transaction match )
    {
        log("unlockAll: go to wait for fLockedObjects: "+fLockedObjects);
        synchronized( fLockedObjects )
        {
            log("unlockAll called for transaction: ");
            incrLogLevel();
            match.log();
            Transaction tr;
            DistributedData dd;
            for( int i=0; i<fLockedObjects.size(); i++ )
            {
                dd = (DistributedData)fLockedObjects.elementAt(i);
                tr = dd.getLocker();
                // An object without a locker is only logged and keeps its place in fLockedObjects.
                if( tr!=null )
                {
                    if( tr.equals( match ) )
                    {
                        dd.setLocker(null);
                        fLockedObjects.removeElementAt(i);
                        i--;
                        log("unlock following object: ");
                        incrLogLevel();
                        dd.log();
                        decrLogLevel();
                    } else {
                        log("different transaction, do not unlock!");
                    }
                } else {
                    log("ERROR: unlock data which was not locked: ");
                    incrLogLevel();
                    dd.log();
                    decrLogLevel();
                }
            }
            // The checker thread stops once no locked objects remain.
            if( fLockedObjects.size()==0 && fLockRefreshChecker!=null )
            {
                log("LockRefreshChecker destoyed");
                fLockRefreshChecker.setDestroyed();
                fLockRefreshChecker = null;
            }
            decrLogLevel();
        }
        log("unlockAll finished");
    }

    /**
     * Tracks an object locked by a transaction, rejecting duplicates, and starts the checker
     * thread when the first object arrives.
     */
    public void addToLockedObjects( DistributedData dd )
    {
        synchronized( fLockedObjects )
        {
            if( fLockedObjects.indexOf(dd) == -1 )
            {
                fLockedObjects.addElement(dd);
            } else
            {
                log("ERROR: object is already in the locked list: ");
                incrLogLevel();
                dd.log();
                decrLogLevel();
            }
            // The checker also starts here if it is missing and objects are already tracked, even
            // when this object was a duplicate.
            if( fLockedObjects.size()>0 && fLockRefreshChecker==null )
            {
                fLockRefreshChecker = new LockRefreshChecker();
                fLockRefreshChecker.start();
            }
        }
    }
    
    /**
     * Background thread that, every LOCK_REFRESH_MILLIS, resends all lock item lists of its
     * transaction with the refresh flag set, until setDestroyed stops it.
     */
    private class LockRefresher extends Thread {
        
        private boolean fRunning = true;
        private Object  fMonitor = new Object();
        private Transaction fCurrTransaction;

        public LockRefresher( Transaction tr )
        {
            super();
            fCurrTransaction = tr;
        }
        
        public void run()
        {
            while( fRunning )
            {
                synchronized( fMonitor )
                {
                    try {
                        if( fRunning )
                        {
                            fMonitor.wait( LOCK_REFRESH_MILLIS );
                        }
                        // Checked after the wait so that setDestroyed ends the thread at once
                        // instead of sending one more round.
                        if( !fRunning )
                        {
                            break;
                        }
                        
                    } catch ( InterruptedException e ) {
                        // Empty
                    }
                }
                // The whole round runs under fTransactionMonitor, so transaction, commit and lock
                // calls wait until all homes have been sent their refresh.
                synchronized( fTransactionMonitor )
                {
                    ChangedListsOfHID clh;
                    for( int i=0; fRunning && i<fCurrentLockItemList.size(); i++ )
                    {
                        clh = (ChangedListsOfHID)fCurrentLockItemList.elementAt(i);
                        sendLock( clh.getList() );
                    }
                }
            }
        }
        
        
        /**
         * Sends one home its complete lock item list as a refresh for the transaction this thread
         * was built with.
         */
        private void sendLock( DistributedList lil )
        {
            LockData lockData = (LockData)Core.instantiate("LockData");
            LockDetails lockDetails = (LockDetails)Core.instantiate("LockDetails");
            lockDetails.setLockerTransaction( fCurrTransaction );
            lockDetails.setDoRefresh(true);
            lockDetails.setLockItems(lil);
            lockData.setHomeHID(lil.getHomeHID());
            lockData.setData(lockDetails);
        
            Response resp = (Response)Core.instantiate("Response");
            lockData.send(resp);
        
            // The result is not checked; a refused refresh does not change any local state.
            resp.getResult();
        }
        
        /**
         * Ends the loop and wakes the thread from its wait instead of letting it sleep out the
         * interval.
         */
        public void setDestroyed()
        {
            synchronized( fMonitor )
            {
                fRunning = false;
                fMonitor.notify();
            }
        }
    }    
    
    
    /**
     * Background thread that every TRANSACTION_TIMEOUT_MILLIS + 10000 = 40 s releases tracked
     * objects whose last refresh is more than 30 s old.
     */
    private class LockRefreshChecker extends Thread {
        
        private boolean fRunning = true;
        private Object  fMonitor = new Object();
        private DistributedData dd = null;

        public LockRefreshChecker()
        {
            super();
            dd = null;
        }
        
        public void run()
        {
            while( fRunning )
            {
                synchronized( fMonitor )
                {
                    try {
                        if( fRunning )
                        {
                            fMonitor.wait(TRANSACTION_TIMEOUT_MILLIS+10000);
                        }
                    } catch ( InterruptedException e ) {
                        // Empty
                    }
                }
                
                log(" >>> GO to check LOCK REFRESH...");
                long now = System.currentTimeMillis();
                synchronized( fLockedObjects )
                {
                    for( int i=0; i<fLockedObjects.size(); i++ )
                    {
                        dd = (DistributedData)fLockedObjects.elementAt(i);
                        // Example: stamp at t=0, check at t=40 s gives age 40000 > 30000, so the
                        // lock is released; stamp at t=35 s gives age 5000 and survives until the
                        // check at t=80 s.
                        long age = now - dd.getLockRefreshStamp();
                        if( age > TRANSACTION_TIMEOUT_MILLIS )
                        {
                            // Locking the object prevents other threads synchronized on it from
                            // seeing a half-released lock.
                            synchronized( dd )
                            {
                                log("!!!!! OLD LOCK RELEASED, age (millis): "+age );
                                incrLogLevel();
                                log("unlock following object: ");
                                dd.log();
                                log("transaction:");
                                if( dd.getLocker()!=null )
                                {
                                    dd.getLocker().log();
                                }
                                decrLogLevel();
                                dd.setLocker(null);
                            }
                            fLockedObjects.removeElementAt(i);
                            i--;
                        }
                    }
                }
            }
            log(" >>> LOCK REFRESH CHECKER TERMINATES.");
        }
        
        public void setDestroyed()
        {
            synchronized( fMonitor )
            {
                fRunning = false;
                fMonitor.notify();
            }
        }
    }

    /**
     * Pairs one home ID with the list of lock items held there in the current transaction.
     */
    private class ChangedListsOfHID
    {
        private long fHID;
        protected DistributedList fList;
        
        public ChangedListsOfHID( long hid, DistributedList l )
        {
            super();
            fHID  = hid;
            fList = l;
        }
        
        public long getHid()
        {
            return fHID;
        }
        
        public DistributedList getList()
        {
            return fList;
        }
    }
    
    
    /**
     * Linear search for the lock item list of one home; null means no lock is held there yet.
     */
    private DistributedList lookupChangedList( long hid )
    {
        DistributedList res;
        ChangedListsOfHID clh;
        for( int i=0; i<fCurrentLockItemList.size(); i++ )
        {
            clh = (ChangedListsOfHID)fCurrentLockItemList.elementAt(i);
            if( clh.getHid()==hid )
            {
                res = clh.getList();
                return res;
            }
        }
        return null;
    }
    
    /**
     * Read by commit without extra locking; it also returns clones left from earlier transactions.
     */
    public int getClonedObjectCount()
    {
        return fClonedObjects.size();
    }
    
    /**
     * Writes with a "CACHE: " prefix, and only when the logger flag checked here is set.
     */
    private void logApplet( String txt )
    {
        if( Logger.isSet( 64 ) )
        {
            Log.debug("CACHE: "+txt);
        }
    }
    
}
