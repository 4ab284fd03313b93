package de.valvirio.allergohelp;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomListViewItemDataRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one quiz question per fragment instance. Each next step adds a new instance to the back
 * stack, and the tap counters are copied across so the result page can total them.
 */
public class FragmentQuiz extends AphacomDefaultClass
{
	/** List with questions from the external database **/
	private List<HashMap<String,String>> questionsList;
	/** The amount of questions **/
	private int questionCount;
	/** The amount of tapped answers **/
	public int answerMakeCounter;
	/** The amount of tapped wrong answers **/
	public int wrongAnswerMakeCounter;
	/** Current index (page) of questions **/
	public int questionIndex;
	/** Registers which answer item is tapped **/
	private boolean[] answersTappedList;
	/** Registers whether the answers are already shown **/
	private boolean isShowingAnswers;
	/** Is used to navigate (show) to the next question **/
	private FragmentQuiz nextQuestionFrag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Log.d(getClass().getName(),"Create view");
		
		this.imageViewHeader.setImageResource(R.drawable.header_image_default);
		
		this.questionsList = this.externalDB.getQuestions();
		this.questionCount = this.questionsList.size();
		
		// questionIndex is 1-based, so one past the last question shows the result page. With 10
		// questions, index 11 shows the result.
		if(this.questionIndex >= this.questionCount + 1)
		{
			//Show quiz result
			FragmentQuiz.this.showDetails = true;
			FragmentQuiz.this.detailID = 1;
			FragmentQuiz.this.listData = externalDB.getQuestionAnswerForID(1);
			// Result mode is marked by -2. showNextQuestion then sees an index below 1, so it
			// resets the counters and passes -1. The next instance clamps -1 to 1 and restarts the
			// quiz.
			this.questionIndex = -2; //Do this to differ between the two usages
			this.showListOrDetails();
		}
		else
		{
			//Show normal details
			if(this.questionIndex < 1 || this.questionIndex > this.questionCount)
				this.questionIndex = 1;
			// isShowingAnswers is kept on the instance, so a recreated view returns to the same
			// question or answers state.
			makeListViewQuestionLayout(this.questionIndex,FragmentQuiz.this.isShowingAnswers);
		}
		
		return view;
	}
	
	/**
	 * Plug in the result data in the quiz_result html template
	 */
	@Override
	public void showWebDetailViewFromListID(int listID)
	{
		String html = "";
		AssetManager assetManager = getSherlockActivity().getAssets();
	    InputStream in;
		try
		{
			in = assetManager.open("html/quiz_result.html");
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuilder total = new StringBuilder(512);
			String line;
			while((line = r.readLine()) != null)
			{
			    total.append(line);
			}
			r.close();
			html = total.toString();
		}
		catch (IOException e)
		{
			// If the template cannot be read, html stays empty, the replacements change nothing
			// and an empty page is loaded.
			e.printStackTrace();
		}
		
		html = html.replace("{{sections_count}}", this.questionCount + "");
		// Counts tapped answers, not questions. With 5 taps of which 2 are wrong, 3 are shown as
		// correct.
		int correctAnswerCount = this.answerMakeCounter - this.wrongAnswerMakeCounter;
		html = html.replace("{{items_correct}}", correctAnswerCount + "");
		html = html.replace("{{items_incorrect}}", this.wrongAnswerMakeCounter + "");
		
		this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		this.webView.setVisibility(View.VISIBLE);
		this.listView.setVisibility(View.GONE);

		//hide nav elements
		this.buttonNavLeft.setVisibility(View.GONE);
		this.imgBtnForward.setVisibility(View.GONE);
		this.listViewSectionHeader.setVisibility(View.GONE);
		
		this.imgBtnBack.setVisibility(View.VISIBLE);
		this.imgBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getFragmentManager().popBackStack();
			}
		});
		
		this.buttonNavRight.setVisibility(View.VISIBLE);
		this.buttonNavRight.setText("Wiederholen");
		this.buttonNavRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentQuiz.this.showNextQuestion();
			}
		});
		
		this.textViewHeaderTitle.setText("Ergebnis");
	}
	
	/**
	 * Make the layout for the question list.
	 * 
	 * @param questionIndex The current questionIndex
	 * @param answersAreShown If this is true we show answers.
	 * If this is false we show question text.
	 * 
	 */
	public void makeListViewQuestionLayout(int questionIndex, boolean answersAreShown)
	{
		//make layout
		Log.d(this.getClass().getName(),"makeListViewQuestionLayout");

		// Hides every nav control first, so only the ones set below for the current mode stay
		// visible.
		this.buttonNavLeft.setVisibility(View.GONE);
		this.buttonNavRight.setVisibility(View.GONE);
		this.imgBtnBack.setVisibility(View.GONE);
		this.imgBtnForward.setVisibility(View.GONE);
		
		this.questionIndex = questionIndex;
		
		this.imgBtnBack.setVisibility(View.VISIBLE);
		this.imgBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getFragmentManager().popBackStack();
			}
		});
		
		this.textViewHeaderTitle.setText("Frage " + this.questionIndex + "/" + this.questionCount);
		// questionsList is 0-based while questionIndex is 1-based.
		this.sectionHeaderTitle.setText(this.questionsList.get(this.questionIndex-1).get("title"));
		
		this.listData = externalDB.getQuestionAnswerForID(this.questionIndex);
		
		//switch between question titles and answer titles
		this.isShowingAnswers = answersAreShown;
		// Taps are reset only in question mode. In answer mode the array is kept, so the check
		// icons stay beside the coloured answers.
		if(!this.isShowingAnswers)
		{
			//Show  the question
			this.answersTappedList = new boolean[this.listData.size()];
			
			//Init array for answers
			for (int i = 0; i < this.listData.size(); i++)
				this.answersTappedList[i] = false; //Default is no answer checked
			
			this.buttonNavRight.setVisibility(View.VISIBLE);
			this.buttonNavRight.setText("Antwort");
			this.buttonNavRight.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentQuiz.this.showAnswers();
				}
			});
		}
		else
		{
			//Show the answers
			this.imgBtnForward.setVisibility(View.VISIBLE);
			this.imgBtnForward.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FragmentQuiz.this.showNextQuestion();
				}
			});
		}
		
		this.showListOrDetails(); //Needs to be called after the array init cause it calls the setData method
								
	}
	
	/**
	 * Start a new FragmentQuiz instance, to show the next question
	 */
	private void showNextQuestion()
	{
		//Add new fragment with next questionIndex
		if(this.nextQuestionFrag == null)
		{
			// Only one next instance is created and then reused on later taps. Its counters are
			// set only here, while its index is updated on every call.
			this.nextQuestionFrag = (FragmentQuiz) FragmentQuiz.instantiate(getSherlockActivity(), FragmentQuiz.class.getName());
			
			//Hold the answerMakeCounter and wrongAnswerMakeCounter over the different fragment instances
			this.nextQuestionFrag.wrongAnswerMakeCounter = this.questionIndex < 1 ? 0 : FragmentQuiz.this.wrongAnswerMakeCounter;
			this.nextQuestionFrag.answerMakeCounter = this.questionIndex < 1 ? 0 : FragmentQuiz.this.answerMakeCounter;
			Log.d(getClass().getName(),"showNextQuestion");
		}
		
		// Set the QuestionIndex
		this.nextQuestionFrag.questionIndex = FragmentQuiz.this.questionIndex + 1;
		
		Log.d(getClass().getName(),"#####QuestionIndex:" + FragmentQuiz.this.questionIndex);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(android.R.id.content, nextQuestionFrag);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Show the answers of the current questionIndex
	 */
	private void showAnswers()
	{
		//Count the false questions
		int newWrongAnswerMakeCounter = 0;
		int newAnswerMakeCounter = 0;
		for (int i = 0; i < this.listData.size(); i++)
		{
			// Every answer row needs a "correct" value. Only "1" marks a correct answer; a tapped
			// answer with any other value counts as wrong.
			if (!this.listData.get(i).get("correct").equals("1") && this.answersTappedList[i] == true) //If tapped item is a wrong answer we count plus one!
			{
				newWrongAnswerMakeCounter++;
			}
			
			if(this.answersTappedList[i] == true)
				newAnswerMakeCounter++;
		}
		
		//Error if no answer is tapped
		if(newAnswerMakeCounter == 0)
		{
			new CustomDialogs(getSherlockActivity()).showAlert("Antworten!", "Sie müssen eine oder mehrere Antworten auswählen!");
			return;
		}
		
		// Adds to the totals carried over from earlier instances.
		this.wrongAnswerMakeCounter = this.wrongAnswerMakeCounter + newWrongAnswerMakeCounter;
		this.answerMakeCounter = this.answerMakeCounter + newAnswerMakeCounter;
		
		this.makeListViewQuestionLayout(this.questionIndex,true);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		//Action for answers
		//when list is a category then they get no listener
		if(this.listData != null && this.listData.size() >= position && !this.isShowingAnswers)
		{
			//Can't be tapped if the answers are already shown
			this.answersTappedList[position - 1] = !this.answersTappedList[position - 1];
			this.setData();
		}
	}
	
	@Override
	protected CustomListViewItemDataRepository getDataRepository()
	{
		Log.d(this.getClass().getName(), "getDataRepository():run setData:");
		CustomListViewItemDataRepository repository = new CustomListViewItemDataRepository();
		
		if(this.listData == null)
		{
			repository = new CustomListViewItemDataRepository();  
		}
		else
		{
			for (int i = 0; i < this.listData.size(); i++)
			{
				// -1 stands for no colour and no image.
				int textColor = -1;
				int itemImage = -1;
				if(this.isShowingAnswers)
					textColor = this.listData.get(i).get("correct").equals("1") ? R.color.listQuizRight : R.color.listQuizWrong;
				
				// answersTappedList stays null until the first question layout is made.
				if(this.answersTappedList != null && this.answersTappedList[i] == true)
				{
					itemImage = R.drawable.icon_check;
				}
				repository.addItem(this.listData.get(i).get("title"), itemImage, false, textColor);
			}
		}
		
		return repository;
	}
	
	@Override
	protected int getListViewItemLayout() {
		return R.layout.listview_quiz_answer_item_text;
	}

	@Override
	protected int getListViewDefaultItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}

	@Override
	protected int getListViewFirstItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}

	@Override
	protected int getListViewLastItemBackground() {
		return R.drawable.listview_item_quiz_background;
	}
}
