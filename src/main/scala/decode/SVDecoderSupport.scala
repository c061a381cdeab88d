package decode

trait SVDecoderSupport {
  /**
    * create statement.
    * @param k key
    * @param v value
    */
  def sp(k: String, v: String = "T") = {
    // With the default value, sp("FORCEOUT") gives "FORCEOUT = T".
    s"$k = $v"
  }

  /* Generate config lines */
  def genConfig(lcExpand: Boolean, rcExpand: Boolean,
    useForceOut: Boolean) = {
    /*
     * Some default settings, followed by HTK
     * configuration variables chosen from the
     * given flags.
     */
    List(
      /* Default settings, basically boilerplate */
      sp("HADAPT:TRACE", "61"),
      sp("HMODEL:TRACE", "512")
    ) ++ {
      (if (rcExpand || lcExpand) {
          /* Allow cross word expansion */
        List(sp("ALLOWXWRDEXP"))
      } else {
        List()
      }) ++ {
        // When either flag is set, exactly one of FORCECXTEXP, FORCELEFTBI or FORCERIGHTBI follows
        // ALLOWXWRDEXP. When neither is set, none of these is emitted.
        if (rcExpand && lcExpand) {
          /* Force context expansion */
          List(sp("FORCECXTEXP"))
        } else {
          Nil
        }
      } ++ {
        if (lcExpand && !rcExpand) {
          List(sp("FORCELEFTBI"))
        } else {
          Nil
        }
      } ++ {
        if (rcExpand && !lcExpand) {
          List(sp("FORCERIGHTBI"))
        } else {
          Nil
        }
      } ++ {
        if (useForceOut) {
          List(sp("FORCEOUT"))
        } else {
          Nil
        }
      }
    }
  }
}
