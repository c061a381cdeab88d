package decode

import Utils._
import fe._
import collection.mutable.{Map, HashMap, ListBuffer}
import java.io.File

/**
 * Partition features into speakers
 * This is just the parallel partitioning step.
 */
case class SpeakerSplitter()
(implicit val log:Log, val tmpdir:Arg[String], val Qfactory:JobQFactory) 
extends CombinerM[SegmentedFile,FEInfo] {
  /**
   * Splits into up to one part per speaker in the FEInfo.spk2file mapping
   * Only includes a speaker if that speaker produced some features
   * Note: if the same file is listed as corresponding to two speakers, then its segments will be
   * in the partition for both speakers
   * 
   * @param aggregate	should contain exactly one element (feature set, files) pair
   */
  def combineM(q:JobQ, aggregate:Vector[(FEInfo, Iterable[SegmentedFile])]) = {
      require(aggregate.size == 1)
      val feInfo = aggregate(0)._1
      val sffCollection = aggregate(0)._2
      require(!feInfo.spk2file.isEmpty)
      
      //build a map to let us quickly go from a file name to the sff object for that file
      val fileToSegment:Map[String,SegmentedFile] = Map[String,SegmentedFile]()
      for (sff <- sffCollection) {
        val separatorIndex = sff.fn.lastIndexOf(File.separator)    
        // Keys are base names after the last separator, so spk2file must list bare names.
        fileToSegment += (sff.fn.substring(separatorIndex+1) -> sff)
      }
      // Two files sharing a base name collapse into one key and fail this check.
      assert(sffCollection.size==fileToSegment.size, "expecting file->segment map to have "+sffCollection.size+" elems")
      
      //for each speaker, combine the files from the sffs, create a mapping based on this per speaker file list
      val speakerToSegments = HashMap[String,ListBuffer[SegmentedFile]]()
      //iterate over all speakers, create a feature set per speaker
      for (spToFiles <- feInfo.spk2file) {
        val speaker = spToFiles._1
        val files = spToFiles._2
        assert(!files.isEmpty, "expecting at least one file for speaker "+speaker)
        //make a list of segments for the speaker, iterate over the list of files
        for(fileForSpeaker <- files) {
          //get the segmented file object for the corresponding file
          val sffForFile = fileToSegment.get(fileForSpeaker)
          log("DEBUG","fileForSpeaker: %s",fileForSpeaker)
          log("DEBUG","sffForFile: %s",sffForFile)
          // Files with no features are skipped, so a speaker with none gets no partition.
          if (sffForFile.isDefined)
            speakerToSegments.getOrElseUpdate(speaker, ListBuffer[SegmentedFile]()) += sffForFile.get
        }
      }
      // Fails when no spk2file name matched any feature file.
      assert(!speakerToSegments.isEmpty, "expecting a non empty speaker to segment map")
      var ret:Partitions[FEInfo, SegmentedFile] = Vector()     
      //make a partition for each speaker 
      for(spToSeg <- speakerToSegments) {
        ret :+= (feInfo -> spToSeg._2)
      }
      log("DEBUG","result partition has " + ret.size + " parts : " + speakerToSegments)
      assert(!ret.isEmpty, "expecting a non empty speaker map from " + feInfo)

      ret
    }
}
