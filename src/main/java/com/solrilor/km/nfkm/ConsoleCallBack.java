package com.solrilor.km.nfkm;

import com.solrilor.jutils.Passphrase;
import com.solrilor.km.marshall.NFKM_CardSetIdent;
import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.M_Word;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Console implementation of the KM command callbacks: messages are printed
  * on standard output, and answers and passphrases are read from the console.
  */
public class ConsoleCallBack extends DefaultCallBack implements CmdCallBack3 {

    /**
     * Holds NOT_ENTERED, ENTERED or RETYPE. reqCardCallBack reads it to decide whether the card
     * just used had its share accepted, and reqPPCallBack reads it to choose the prompt wording.
     */
    private int passPhrase;
	/**
	 * One-based share number read from the slot, so the flag arrays are indexed with cardIndex-1.
	 * It is set as a side effect of checkCardInSlot.
	 */
	private int cardIndex;			//Index for card in token cards
	private boolean cardLoaded[]=null;  // track the oper cards
	private boolean adminLoaded[]=null;	// track the admin cards
	private Slot slot =null;
	private NFKM_CardSetIdent OCSID =null;
	/**
	 * Passphrase states, kept in passPhrase.
	 */
	private static final int NOT_ENTERED = 0;
	private static final int ENTERED	 = 1;
	private static final int RETYPE		 = 2;
	/**
	 * Results of checkCardInSlot. Only LOADABLE, or a confirmed UNIDENTIFIED, lets askForValidCard
	 * return.
	 */
	private static final int LOADED 	 = 0;
	private static final int LOADABLE	 = 1;
	private static final int UNIDENTIFIED= 2;
	private static final int WRONG_OCS 	 = 3;
	private static final String ReqCardType_Create="create";
	private int cardsLoaded;
	/**
	 * Starts at -1 so the first askForValidCard always examines the card already in the slot. An
	 * IC of 0 is treated as an empty slot.
	 */
	private long currentIC = -1L;
	private M_Word partialTag;
	/**
	 * One reader is shared by every prompt, so input it has already buffered is not lost between
	 * reads.
	 */
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    

    /**
     * An empty line or exactly "y" means yes; anything else, including "Y", means no. End of input
     * throws NFException instead of answering.
     */
    private final boolean cont() throws NFException {
        boolean ans = false;

		System.out.print("Continue ?[y]:");
		try {
            String st = in.readLine();
            if(st == null) throw new IOException("EOF reading stdin");
            
            if(st.length() == 0 || st.equals("y"))
                ans = true;
        } catch(IOException ex){
			System.out.println("\nIOException: "+ex.getMessage());
			throw new NFException("IOException");
		}
		if (!ans) System.out.println("  cancelled\n");
		return ans;
	}

	/** Remembers the given cardset and partial tag and resets the count
	  * of loaded cards.
	  */
    public void startCallBack(CardSet cardset, M_Word tag)throws NFException{ 	
		// With a null cardset the per-card flags keep their previous contents; only the counter
		// and the tag are reset.
		if (cardset!= null) {
		   OCSID= cardset.getID();
		   int n = (int)cardset.getData().n.value;
		   cardLoaded = new boolean[n];
			for (int i = 0;i <n ;i++ ) 
				cardLoaded[i]=false;  // initialise to all cards not loaded
		}
		cardsLoaded = 0;   
		// A null tag keeps the previous partial tag, which checkCardInSlot matches against partial
		// cards.
		if (tag != null) partialTag = tag;
    }

	/**
	  * Displays a message for the error that was received and, for most
	  * errors, asks the user whether to continue.
	  * @param command name of kmcommand that was called when error was received. 
      * @param errorcode the symbolic name of the error.
      * @param detail extra information that may help a human to determine
      * what the error condition actually is.
      * @return true if the operation should be abandoned
	  * @see com.solrilor.nfast.NFConstants
      */
    public boolean errorCallBack(String command,
                                 String errorcode,
                                 String detail){
		try {	
			
		  
		  // Returning true abandons the operation. Answering no at a cont() prompt abandons;
		  // otherwise passPhrase decides how the next card and passphrase are requested.
		  if ((errorcode.compareTo("PhysTokenNotPresent") == 0)
			||  (errorcode.compareTo("TokenIOError") == 0))  {
			System.out.println("\nYou have removed a card from the slot at an incorrect time.");
			if (cont() == false) return true;
			passPhrase = NOT_ENTERED;
		  } 
		  else if (errorcode.compareTo("BadTokenData") == 0) {
			// Resets the state without printing or asking.
			passPhrase = NOT_ENTERED;
		  } 
		  else if (errorcode.compareTo("DecryptFailed") == 0)  { 
			System.out.println("\nIncorrect Passphrase. The token share from this card has not been loaded.\n");
			// RETYPE lets reqCardCallBack reuse the card still in the slot and makes reqPPCallBack
			// ask to re-enter.
			passPhrase = RETYPE;
		  }
		  else if (errorcode.compareTo("InvalidParameter") == 0) {
			System.out.println("\nThis card requires a passphrase! Its token share has not been loaded.");
			if (cont() == false) return true;
			passPhrase = RETYPE;
		  } 
		  else if (errorcode.compareTo("IncorrectToken") == 0){	
			System.out.println("\nError. The card inserted was incorrect! The operation requested was not completed.");
			if (cont() == false) return true;
			passPhrase = NOT_ENTERED;
		  }
		  else if (errorcode.compareTo("OperationFailed") ==0) {
			// Always abandons, without asking.
			System.out.println("\nOperation failure! You will have to start again!");
			return true;
		  } else {
			System.out.println("ERROR: "+ 
				(errorcode==null?"No error code":errorcode.length()>0?errorcode:"No errorCode"));
			System.out.println(detail); 
			if (cont() == false) return true;
			passPhrase = NOT_ENTERED;
		  }
		return false;
   		}
   		catch (NFException  e) { 
			return true;
		}
	}

	/** Prompts on the console for the card needed and waits until a suitable
	  * card is in the slot.
	  * Note that an NFException thrown by this method will usually motivate a
	  * cancellation of the task.
	  *
    * 	@param cardType  "oper", "admin" or "any"
    * 	@param action    "load", "create", "changepp" or "erase"
	* 	@param count 	Number of cards successfully loaded so far
	* 	@param n	not used here
    *  @return the given slot
	  */
    public Slot reqCardCallBack(String cardType, 
								String action, int count, int n, Slot slot) 
													throws NFException{
  		
        String cardName;
		String msg = null; 
		// count is the number of cards already loaded, so prompts number from 1: a count of 2 asks
		// for card 3.
		int cardNumber = count + 1;
   		
       // An unrecognised type still gets a prompt, labelled "Bad ReqCardType ???".
       switch (cardType.compareTo("oper")) {
            case 0: cardName = "Operator card"; break;
            default: 
	    		switch (cardType.compareTo("admin")) {
            		case 0: cardName = "Admin card"; break;
	            	default:
    	        		switch (cardType.compareTo("any")) {
          				case 0: cardName = "card"; break;
            			default: cardName = "Bad ReqCardType ???"; break;
            		}
         	}
        }
		this.slot=slot; 
		// Sized from the world's acs_n, and sized again when that changes (it is 0 while the world
		// is being made). The flags are cleared only when a new load starts.
		int acsN = (int)slot.getModule().getSecurityWorld().getData().acs_n.value;
		if (adminLoaded==null || adminLoaded.length!=acsN){
			adminLoaded = new boolean[acsN];
			for (int i =0; i<adminLoaded.length; i++) adminLoaded[i]=false;
		}		

       if (action.compareTo("load") == 0) {
			// When count has moved past cardsLoaded with a passphrase entered, the previous card's
			// share was accepted, so it is marked here. For example, cardsLoaded 1 and count 2
			// mark card cardIndex and raise cardsLoaded to 2.
			if ((passPhrase==ENTERED) && cardsLoaded < count){
				//increment cards loaded
				System.out.println("\nShare from card "+cardIndex+ " loaded");
				System.out.println("Total cards loaded: "+ count);

				if (cardType.equals("admin")) adminLoaded[cardIndex-1] = true;
				else if (cardType.equals("oper") && OCSID == null) {// first card loaded for this cardSet
					OCSID = slot.getCardSet().getID();
					cardLoaded = new boolean[(int)slot.getCardSet().getData().n.value];
					cardIndex = (int) slot.getData().shareno.value;
					for (int i =0; i<cardLoaded.length;i++) cardLoaded[i]=false;  // initialise to all cards not loaded
					cardLoaded[cardIndex-1] = true;  //mark as loaded
				}
				else 
					cardLoaded[cardIndex-1] = true;

				cardsLoaded++;
				passPhrase = NOT_ENTERED;
			}
			else if (count==0&& passPhrase==ENTERED){  //Start of command 
				cardsLoaded = 0;
				passPhrase = NOT_ENTERED;
				for (int i =0; i<adminLoaded.length; i++) adminLoaded[i]=false;
			}
			// After a wrong passphrase the same card is offered again without a prompt, as long as
			// it is still loadable.
			if ((passPhrase==RETYPE)&& (checkCardInSlot(cardType) == LOADABLE))
				return slot;
			System.out.println("\nPlease insert card "+cardNumber+ ", of cards to be loaded from " + cardName + "set");
			askForValidCard(cardType);
       }
       else if (action.compareTo("create") == 0) {
			System.out.println("\nInsert " + cardName + " " + cardNumber + " to create."); 
			// Creation uses its own check, which accepts blank cards and asks before overwriting
			// existing ones.
			askForValidCard(ReqCardType_Create);
       }
       else if (action.compareTo("changepp") == 0) {
			System.out.println("Insert the " + cardName + " to recover.");
			askForValidCard(cardType);
       }
       else {
			if (action.compareTo("erase") == 0) msg = "\nInsert the " + cardName + " to erase.";
			else msg = "\nBad ReqCardAction ???";
			System.out.println(msg);
			// Erase and unknown actions do not wait for a card. Declining throws NFException,
			// which cancels the task.
			if (cont() == false) throw new NFException("Canceled");
       }
   		return slot;
   }

	/**
      * Obtains a passphrase by prompting the user on the console.
      * @param how  "load" - some sort of prompt, then read and return string.
      *             "create" - read and return string (prompt for new, then for confirmation)
      * @return the chosen passphrase
      * @exception NFException if how is neither "load" nor "create", or reading fails
      */
   public String reqPPCallBack(String how) throws NFException {	

    String pp = "";

		String firstPP = null;
		String question = null;
		boolean needReenter = true;
		if (how.compareTo("create") == 0)
			question ="Enter a new passphrase for the card: ";
		else if (how.compareTo("load") == 0) {
			// ENTERED or RETYPE gives the re-enter prompt.
			if((passPhrase == NOT_ENTERED))
				question = "Enter passphrase: ";
			else if ((passPhrase == RETYPE)|| (passPhrase == ENTERED) )
				question = "Re-enter passphrase: ";
		}
		else 
			throw new NFException("Bad ReqPPType: "+how+" ???");
		while (needReenter) {
try 				{
					pp = Passphrase.readPassphrase(question);
	  			}
			catch(IOException e)  
    			{
        			throw new NFException("Exception reading passphrase: "+e.getMessage());
    			}
	   		// Creation needs two identical entries. The first is kept in firstPP; a mismatch clears
	   		// firstPP and starts over.
	   		if (how.compareTo("create") == 0) {
				if (firstPP == null) {
					System.out.println("Verify passphrase for the card: ");
					firstPP = pp;
				}
				else if (firstPP.equals(pp)) {
					needReenter = false;
					System.out.println("Writing to card. Please don't remove...");
				}
				else {
					System.out.println("Error: Passphrases don't match.");
					System.out.println("Enter a new passphrase for the card: ");
					firstPP = null;
				}
			}
			else if (how.compareTo("load") == 0) {
				needReenter = false;
			}
		}
		// reqCardCallBack later takes ENTERED as proof that the share loaded, unless errorCallBack
		// changes the state in between.
		passPhrase = ENTERED;
    	return pp;
	}
	  
	// Checks whether the card in the slot is usable for the requested card type.
	// Slot states: 3 blank, 4 admin, 5 operator, 6 unidentified, 8 partial card.

	private final int checkCardInSlot(String cardType) throws NFException 	{
		int slotInUseNo;
		String slotInUseName;
		// The slot is refreshed before its state is read.
		upDateSlot();
		long sts = slot.getSlotState();
		// For "any", only operator (5) or admin (4) cards are accepted.
		if (cardType.compareTo("any") == 0) { //For use with Erase commands  
    	  if ((sts == 5L) || (sts == 4L ) )
			return LOADABLE;
    	}
    	else if (cardType.compareTo(ReqCardType_Create) == 0) {     
    	  // A partial card carrying this creation's tag was written earlier in the same creation.
    	  if ((sts == 8L) && (slot.getData().partialtag.equals(partialTag))) {	
                slotInUseNo = (int)slot.getData().shareno.value;
                System.out.println("\nSlot contains newly-created card");
                System.out.println("Are you sure you want to overwrite this card?");
                if (cont()) {
                   // The slot is re-read after the prompt because the card may have been swapped
                   // while the user answered. The share number must still match.
                   upDateSlot();
                   if ((int)slot.getData().shareno.value == slotInUseNo) {
                      return LOADABLE;
                   } else {
                      System.out.println("\nYou have changed the card! Please insert the card you wish to use.");
                   }
                } else {
                   System.out.println("\nPlease insert a different card.");
                }
                return WRONG_OCS;
	        }   
            if (sts == 5L) {
              /* Card of an existing operator cardset */
              slotInUseNo  = (int)slot.getData().shareno.value;
              slotInUseName = slot.getCardSet().getName(); 

              System.out.println("\nSlot contains card "+slotInUseNo+" of operator cardset "+slotInUseName);
              System.out.println("Are you sure you want to overwrite this card?");
              if (cont()) {
                 upDateSlot();
                 // The state, cardset name and share number must all be unchanged before
                 // overwriting is allowed.
                 if ( (slot.getSlotState() == 5L) &&
			(slot.getCardSet().getName().equals(slotInUseName)) &&
                        (int)slot.getData().shareno.value == slotInUseNo) {
                      return LOADABLE;
                 } else {
                    System.out.println("\nYou have changed the card! Please insert the card you wish to use.");
                 }
              } else {
                 System.out.println("\nPlease insert a different card.");
              }
              return WRONG_OCS;
           } else if (sts == 6L) {
              // Whether to overwrite is asked by askForValidCard.
              return UNIDENTIFIED;  
            } else if (sts == 3L) {
              return LOADABLE;
           }
	  } 
	  else  if (cardType.compareTo("oper") == 0) {
    	  if (sts == 5L ) { // only workable on operator cards
				// No cardset fixed yet, so any operator card is accepted and reqCardCallBack
				// adopts its cardset.
				if (OCSID == null) return LOADABLE;// first card loaded for this cardSet
				if (!OCSID.equals( slot.getCardSet().getID())) return WRONG_OCS;
				// reqCardCallBack marks this index once the share has loaded.
				cardIndex = (int) slot.getData().shareno.value;
				if (! cardLoaded[cardIndex-1]) return LOADABLE;
				else return LOADED;
		}
		else return WRONG_OCS;
    	}
    	
    	else if (cardType.compareTo("admin") == 0){
    		sts = slot.getSlotState();
    		if (sts == 4L ) {
				cardIndex = (int) slot.getData().shareno.value;  // extract the admin card number
				if (! adminLoaded[cardIndex-1]) return LOADABLE;
				else return LOADED;
    		}
    	}
   	// Any other case, including an empty slot, counts as WRONG_OCS.
   	return WRONG_OCS;	
	}
  /**
   * Function to synchronously wait until we have actually read the inserted card
   */

   private final void askForValidCard(String cardType) throws NFException {

    String lastState="";
    long lastIC;
    int cardStatus;
    boolean userSaysContinue=true;

    try {
	// Compared against currentIC: 0 means empty, and a changed value means a different card.
	lastIC = slot.getIC().value;		// force a read of the card.
    } catch (NFException e) {
	throw e;
    }

    // The card already present is judged only if its IC differs from the last one seen; otherwise
    // polling starts straight away.
    if (currentIC!=lastIC) {				/* Something is in there now */
	  currentIC=lastIC;				/* Make sure we're not re-reading */
      lastState=setCardLabel(cardType,lastState);	// display card status		
	  cardStatus = checkCardInSlot(cardType);	// Verify card 
	  if  (cardStatus == LOADED) {
      	System.out.println("CARD ALREADY LOADED");
      }
      if ((cardStatus == LOADABLE)) {
		currentIC=slot.getIC().value;	/* Use the card in the slot */
		return;
      }
      else {
        if (cardStatus == UNIDENTIFIED){
          System.out.println("\nSlot contains an unidentified card possibly an Admin Card from another world.");
          System.out.println("Are you sure you want to overwrite this card?");
          // Answering yes accepts the unidentified card for overwriting.
          userSaysContinue = cont();
          currentIC= slot.getIC().value; 	 /* Re-read back the card. */
          if (userSaysContinue) return;
		  System.out.println("Please insert a different card");
        } 
	  }
	   // Remembering this IC means the same card is not re-examined while polling; only a newly
	   // inserted card is.
	   currentIC= lastIC = slot.getIC().value;
	}

    // Polls every 100 ms with no timeout. It leaves only on an acceptable card, a confirmed
    // overwrite, an interrupt or a read failure.
    for (;;) {
		try {
    		Thread.sleep(100);	
		 }
		catch (InterruptedException e) {
			throw new NFException("Callback was interrupted");
		} 
		 try {
		   currentIC = slot.getIC().value;		// force a read of the card.
		 } catch (NFException e) {
		    throw e;
		 }

		if(currentIC == 0) {	
	      // "Empty" is printed once per removal, not on every poll.
	      if(!lastState.equals("Empty")) {
  				System.out.println("Slot contents: Empty");
				lastState="Empty";
      		}
    	}
      	else if (currentIC!=lastIC) {			/* A card! but is it a new card? */
			lastIC=currentIC;
			System.out.println("Reading Card...");
      		lastState=setCardLabel(cardType,lastState);
			cardStatus = checkCardInSlot(cardType);	// Verify card 
			if (cardStatus == UNIDENTIFIED) {
		          System.out.println("\nSlot contains an unidentified card possibly an Admin Card from another world.");
        		  System.out.println("Are you sure you want to overwrite this card?");
	 		      userSaysContinue = cont();
		    	  currentIC= slot.getIC().value;		 // Re-read back the card.
           	      if (userSaysContinue) return;
            	  System.out.println("Please insert a different card");
        	}
			if (cardStatus == LOADABLE) {
		   		currentIC=slot.getIC().value;		/* Use the card in the slot */
			    return;
		    }
			if (cardStatus == LOADED)
				System.out.println("CARD ALREADY LOADED");
			currentIC= lastIC= slot.getIC().value;		 // Re-read back the card.
		}
	}					// end for loop
  }

    /**
     * Returns false only for error code 0x17, after printing the module message. Other codes
     * return true.
     */
    private final boolean upDateSlot() throws NFException{	
	 slot.update();
	 if ((int)slot.getData().ecode == 0x17) {
			System.out.println("Error with module. The module maybe in the wrong state or you may be using the wrong module.");
			return false;
	}
	return true;
  } 

 /**
  * oldLabel is not used. The returned label becomes askForValidCard's lastState.
  */
 private final String setCardLabel(String cardType , String oldLabel) throws NFException {
	String lastState;
	if (upDateSlot()) {
		if ((int)slot.getData().ecode == 0x26) {
			System.out.println("Slot contents: Operator Card from another world or protected card");
			lastState = "Card from another world";
		}	
       else if ((int)slot.getData().ecode == 0x2b) {
            	System.out.println("Slot contents: Error reading card");
				lastState = "Error reading card";
			}
		else {
			switch ((int)slot.getSlotState() ) {
			case 2: // empty
            	System.out.println("Slot contents: Empty");
				lastState="Empty";
	            break;
    	        	                    
        	case 3: // blank card
	            System.out.println("Slot contents: Blank Card");
    	        lastState="BlankCard";
        	    break;
                                        
            	case 6: // unidentified card
               	System.out.println("Slot Contents: Unidentified Card");
		        lastState="Unidentified Card";
            	    break;
    
						case 5: // operator card
                CardSet cardSet = slot.getCardSet();
                String cardsetName = cardSet.getName();
	
    	        System.out.println("Slot contents: " + cardsetName);
				lastState=cardsetName;
            	break;
	
			case 4: // admin card
               	System.out.println("Slot contents: Admin Card");
				lastState = "Admin Card";
            	break;
	
    	    case 8: // partial card
        		System.out.println("Slot contents: Partial Card");
				lastState = "Partial Card";
    	        break; 
                                        
        	case 7: // error
            	System.out.println("Slot contents: Error!");
				lastState="Error";
        	    break;
				
	        default:
    	       	System.out.println("Slot contents: Unknown Card");
          		lastState="Unknown Card";
		}
        }
	} else
				lastState="Error"; 
      return lastState;
	}
}
