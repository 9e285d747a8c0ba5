package net.dorvotia.cheeselab3;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

//*****************************************************************************
// Wrapper class to start proxy services independently from the GUI
//*****************************************************************************

public class CheeseProxy
{
  /**
   * Set to an empty Properties before the file is opened, so it is non-null even when loading
   * fails.
   */
  static Properties props = null;

  // synchronization ID for other threads
  private static long syncid = 0, tiles_syncid = 0, world_syncid = 0;

  //*******************************************************************
  // CheeseProxy::tiles_changed - tiles have changed
  //*******************************************************************
  public static void tiles_changed()
  {
    // Counters only grow. Any difference from a value read earlier means a change since then.
    tiles_syncid++;
  }

  //*******************************************************************
  // CheeseProxy::world_changed - world has changed
  //*******************************************************************
  public static void world_changed()
  {
    world_syncid++;
  }

  //*******************************************************************
  // CheeseProxy::changed - something has changed
  //*******************************************************************
  public static void changed()
  {
    CheeseLab.dmesg( 2, "Increment changed" );
    syncid++;
  }

  // Accessor for syncid
  public static long get_syncid()
  {
    return syncid;
  }

  // Accessor for tiles_syncid
  public static long get_tiles_syncid()
  {
    return tiles_syncid;
  }

  // Accessor for world_syncid
  public static long get_world_syncid()
  {
    return world_syncid;
  }

  //*****************************************************************************
  // Entry point
  //*****************************************************************************
  public static void main( String[] args )
  {
    //*****************************************************************
    // Open config file and read settings
    //*****************************************************************
    try
    {
      // Open up our config file for parsing
      props = new Properties();
      // A missing or unreadable file is only printed. Startup continues with no settings.
      try ( FileInputStream in = new FileInputStream( "cheeseproxy.cfg" ) )
      {
        props.load( in );
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    try
    {
      // getProperty returns null for a missing key and parseInt then throws, so an absent setting
      // also gives 0.
      CheeseLab.log_level = Integer.parseInt( props.getProperty( "loglevel" ) );
    }
    catch( Exception e )
    {
      // log level setting is invalid, set to 0
      CheeseLab.log_level = 0;
    }

    try
    {
      // this causes the JDBC driver to be loaded
      Class.forName( "org.apache.derby.jdbc.EmbeddedDriver" );

      CheeseLab.dmesg( 1, "Clearing user online flags and future paths..." );
  
      // Reset everyone online to offline so they won't be preserved through shutdowns and such
      // Embedded Derby database in the working directory. Without create=true it must already
      // exist, or this throws. Both are closed when the update throws too.
      try ( Connection db = DriverManager.getConnection("jdbc:derby:cheesedb");
            // Updates every row, and runs before the player and broker servers are started.
            PreparedStatement s = db.prepareStatement( "update user_t set online=0, future=''" ) )
      {
        s.executeUpdate();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      // Any database failure stops startup before either server thread starts.
      return;
    }

    // Start player server thread
    PlayerServer ps = new PlayerServer();
    ps.start();

    // Start broker server thread
    BrokerServer bs = new BrokerServer();
    bs.start();
  }
    
}
