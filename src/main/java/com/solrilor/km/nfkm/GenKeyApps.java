/*
 * Lists key-generating applications: go sends genkeyapps with the import flag, and builds one
 * AppKeyGenerator per reply entry from the stored security world.
 */
package com.solrilor.km.nfkm;

import com.solrilor.nfast.NFException;
import com.solrilor.nfast.marshall.PrintoutContext;

class GenKeyApps extends Command {
    SecurityWorld sw;

  void printout(PrintoutContext ctx) {
    super.printout(ctx);
  }

  AppKeyGenerator[] go(boolean import_) throws NFException {
    _go("genkeyapps import="+(import_ ? "1" : "0"));
    String[] reply = getList();
    AppKeyGenerator[] appkeygens = new AppKeyGenerator[reply.length];
    // Reused for every entry; after parseKeyGenProps, its two slots hold the pair passed to that
    // entry's generator.
    String[] words = new String[2];
    
    for(int i =0; i<reply.length; i++) {
      parseKeyGenProps(reply[i], words);
      
      appkeygens[i] = 
        new AppKeyGenerator(
          sw, 
          import_,
          words[0],
          words[1]
        );
    }

    return appkeygens;
  }

  public GenKeyApps(SecurityWorld sw, CmdCallBack cb) {
      super(cb);
      this.sw = sw;
  }
};
