package com.ralnono.lbs.itinerary.entities;

import com.ralnono.lbs.common.utils.geometry.Position;

import java.util.ArrayList;

/**
* Local class for itinerary
* @hide
*
*/
public class Itinerary {

   private ArrayList<Instruction> instructions;
   private int id = -1;
   private double totalTime;
   private double totalDistance;
   private double remainingTime;
   private double remainingDistance;
   private Position departure;
   private Position destination;
   private int stepsCount = 0;
   private int currentInstructionIndex = 0;
   private int currentSectionIndex = 0;
   private String currentInstructionInfo = "";

   /**
    * Constructor
    */
   public Itinerary(ArrayList<Instruction> aInstructions, int aTotalTime, int aTotalDistance, Position aDeparture, Position aDestination) {
       super();
       instructions = aInstructions;
       totalTime = aTotalTime;
       totalDistance = aTotalDistance;
       remainingTime = aTotalTime;
       remainingDistance = aTotalDistance;
       departure = aDeparture;
       destination = aDestination;
       for (Instruction _instruction : aInstructions) {
           stepsCount += _instruction.steps.size();
       }
       currentInstructionIndex = 0;
       currentSectionIndex = 0;
       if (aInstructions.size() > 0) {
           currentInstructionInfo = aInstructions.get(0).information;
       }
   }

   /**
    * Constructor
    */
   public Itinerary(Instruction[] aInstructions) {
       instructions = new ArrayList<Instruction>(aInstructions.length);
       for (Instruction _instruction : aInstructions) {
           instructions.add(_instruction);
           stepsCount += _instruction.steps.size();
       }
       currentInstructionIndex = 0;
       currentSectionIndex = 0;
       totalTime = 0;
       totalDistance = 0;
       remainingTime = 0;
       remainingDistance = 0;
       destination = null;
       departure = null;
       currentInstructionInfo = null;
   }

   /**
    * Set the id of the itinerary
    *
    * @param aID
    */
   public void setID(int aID)
   {
       this.id = aID;
   }

   /**
    * Get the id of the itinerary
    *
    * @return the id of the itinerary
    */
   public int getID()
   {
       return this.id;
   }

   /**
    * Check whether itinerary has at least one instruction
    *
    * @return true if itinerary has at least one instruction
    */
   public boolean hasInstruction()
   {
       if (instructions != null && instructions.size() > 0)
       {
           return true;
       }
       return false;
   }

   /**
    * Get instructions linked to itinerary
    *
    * @return the instructions list
    * @see Instruction
    */
   public ArrayList<Instruction> getInstructions() {
       return instructions;
   }

   /**
    * Get the total time of the itinerary
    * @return the total time
    */
   public double getTotalTime() {
       return totalTime;
   }

   /**
    * Get the total distance of the itinerary
    * @return the total distance
    */
   public double getTotalDistance() {
       return totalDistance;
   }

   public void setRemainingTime(double pRemainingTime) {
       this.remainingTime = pRemainingTime;
   }

   public double getRemainingTime() {
       return remainingTime;
   }

   public void setRemainingDistance(double pRemainingDistance) {
       this.remainingDistance = pRemainingDistance;
   }

   public double getRemainingDistance() {
       return remainingDistance;
   }

   /**
    * Get the departure of the itinerary
    * @return the departure position
    */
   public Position getDeparture() {
       return departure;
   }

   /**
    * Get the destination of the itinerary
    * @return the destination position
    */
   public Position getDestination() {
       return destination;
   }

  /**
    * Get the number of the sections in the itinerary
    * @return the stepsNumber
    */
   public int getStepsCount() {
       return stepsCount;
   }

   public void setCurrentInstructionIndex(int aInstructionIndex) {
       this.currentInstructionIndex = aInstructionIndex;
   }

   public int getCurrentInstructionIndex() {
       return this.currentInstructionIndex;
   }

   public void setCurrentSectionIndex(int aSectionIndex) {
       this.currentSectionIndex = aSectionIndex;
   }

   public int getCurrentSectionIndex() {
       return this.currentSectionIndex;
   }

   public void setCurrentInstructionInfo(String aCurrentInstructionInfo) {
       this.currentInstructionInfo = aCurrentInstructionInfo;
   }

   public String getCurrentInstructionInfo() {
       return this.currentInstructionInfo;
   }

    public Instruction getInstruction(int _index) {
        if (instructions != null && ((_index >= 0) && (_index < instructions.size()))) {
            return instructions.get(_index);
        }
        return null;
    }

   @Override
   public String toString() {
       String _str = "Itinerary = ";
       if (instructions != null) {
           for (int i = 0; i < instructions.size(); i++) {
               _str = _str + "\n " + instructions.get(i).toString();
           }
       }
       return _str;
   }
}
