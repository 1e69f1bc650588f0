/*
 * Collects a ride request: pickup address, passenger, cellphone, destination, schedule and payment
 * method. It checks the fields and posts the request through CtrDispatch; the layout is picked by
 * the "typeScreen" intent extra. onCreate runs in a fixed order: read the screen type, inflate the
 * layout, look up the views, attach listeners, then load or restore data, and only then register
 * the dialog and dispatch callbacks, because loadingDialog and ctrDisp are created during that
 * restore step. Confirming opens a yes/no dialog whose "yes" builds a ClsDispatch; the dispatch
 * callback then opens the dispatch screen or a scheduled notice. State that must survive
 * recreation goes out through onSaveInstanceState and comes back through restoreActivity.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpMenuPGTO;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsClient;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The chosen payment label drives which code, e-ticket and e-voucher rows are shown. Most methods
 * here read the view fields directly instead of keeping separate model state.
 */
public class ActSolicitation extends Activity {

	/**
	 * Main menu variables
	 */
	private RelativeLayout lytTopBar;
	/**
	 * Tapping it closes the screen with value 1, which closeActivity turns into RESULT_CANCELED.
	 */
	private ImageButton btnBack;

	/**
	 * Row showing the company name found for the typed code; the search button reads its
	 * visibility to decide between finishing entry and opening the search screen.
	 */
	private RelativeLayout lytCodeName;
	/**
	 * Row holding the company code field; shown only for the voucher-type and e-voucher payment
	 * labels.
	 */
	private RelativeLayout lytCode;

	/**
	 * Starts validation and, if it passes, the confirmation dialog.
	 */
	private Button btnConfirm;
	/**
	 * Company code, numeric input; reaching six characters drops focus, and losing focus with text
	 * starts the name lookup.
	 */
	private EditText txtCode;
	private EditText txtETicket;
	private EditText txtPasswordETicket;
	private EditText txtEVoucher;
	private EditText txtPasswordEVoucher;
	private TextView txtCodeName;
	private ImageButton imgSearch;

	/**
	 * Created new on a first start or deserialized from the saved bundle on recreation; the
	 * listeners from dispListeners are attached after either path.
	 */
	private CtrDispatch ctrDisp;
	/**
	 * Used only to persist the demo-dialog checkbox choice.
	 */
	private CtrConfig ctrConf;
	/**
	 * Activity variables
	 */
	private ClsCustomScrollView svSolicitation;
	private TextView txtAdvanced;
	private EditText txtAddress;
	private EditText txtNumber;
	private EditText txtComplement;
	private EditText txtNeighborhood;
	private EditText txtCity;
	private EditText txtPassenger;
	private EditText txtCellphone;
	private EditText txtDestination;
	private EditText txtDestinationCustom;
	private EditText txtScheduled;
	private EditText txtReference;
	/**
	 * Holds the chosen payment label; its upper-cased text is compared with "VOUCHER", "E-VOUCHER"
	 * and others across several methods, and getCodeFormaPGTO maps it to the code that is sent.
	 */
	private EditText txtFormaPGTO;
	/**
	 * Pickup address from the "obj" intent extra or the saved bundle; besides filling the text
	 * fields, it supplies the state and coordinates when the dispatch is built.
	 */
	private ClsAddress address;

	/**
	 * OLD inflates lyt_act_solicitation; BASIC and FULL share the new layout and differ in field
	 * backgrounds, and only FULL gets the advanced toggle.
	 */
	public enum TypeScreen {
		OLD, BASIC, FULL
	}

	/**
	 * The OLD default is replaced by loadDataScreen before any layout is inflated.
	 */
	private TypeScreen typeScreen = TypeScreen.OLD;
	/**
	 * Objects
	 */
	private Timer timerAniMenu;

	/**
	 * Dialog variables
	 */
	private ActDialog loadingDialog;
	/**
	 * Created only when callDemo finds the demo preference set to "0".
	 */
	private ActDialogDemo demo;
	/**
	 * Others variables
	 */
	private String passenger;
	/**
	 * Fallback values from the intent; passenger is used only when the address carries an empty
	 * passenger name.
	 */
	private String cellphone;
	/**
	 * True once the demo was skipped or its layout tapped; saved so a recreated screen does not
	 * show the demo again.
	 */
	private boolean viewDemo = false;
	/**
	 * 0 for the simple form, 1 for the full form; only toggled and saved on the FULL screen.
	 */
	private int modoLayout = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The slide-in animation is applied before the layout is set so the entering transition
		// uses it.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		// Must run before setContentView because the layout resource is chosen from typeScreen.
		loadDataScreen();
		if (typeScreen == TypeScreen.OLD) {
			setContentView(R.layout.lyt_act_solicitation);
		} else {
			setContentView(R.layout.lyt_act_solicitation_new);
		}
		initializeObjects();
		loadListeners();
		// Creates loadingDialog and ctrDisp; dialogListeners and dispListeners below dereference
		// both, so this call has to precede them.
		restoreActivity(savedInstanceState);
		dialogListeners();
		dispListeners();
	}

	/**
	 * Method to start activity objects
	 */
	private void initializeObjects() {
		// Views are looked up in order; an exception, such as a failed cast, is swallowed and
		// leaves every later field unassigned.
		try {
			lytTopBar = (RelativeLayout) findViewById(R.id.lytTopBar);
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			svSolicitation = (ClsCustomScrollView) findViewById(R.id.svSolicitation);
			txtAdvanced = (TextView) findViewById(R.id.txtAdvance);
			txtAddress = (EditText) findViewById(R.id.txtAddress);
			txtNumber = (EditText) findViewById(R.id.txtNumber);
			txtComplement = (EditText) findViewById(R.id.txtComplement);
			txtNeighborhood = (EditText) findViewById(R.id.txtNeighborhood);
			txtCity = (EditText) findViewById(R.id.txtCity);
			txtPassenger = (EditText) findViewById(R.id.txtPassenger);
			txtCellphone = (EditText) findViewById(R.id.txtCellphone);
			txtDestination = (EditText) findViewById(R.id.txtDestination);
			txtDestinationCustom = (EditText) findViewById(R.id.txtDestinationCustom);
			txtScheduled = (EditText) findViewById(R.id.txtScheduled);
			txtReference = (EditText) findViewById(R.id.txtReference);
			txtFormaPGTO = (EditText) findViewById(R.id.txtFormaPGTO);
			lytCodeName = (RelativeLayout) findViewById(R.id.lytCodeName);
			lytCode = (RelativeLayout) findViewById(R.id.lytCode);
			txtCode = (EditText) findViewById(R.id.txtCode);
			txtCodeName = (TextView) findViewById(R.id.lblCodeName);
			imgSearch = (ImageButton) findViewById(R.id.imgSearch);
			txtETicket = (EditText) findViewById(R.id.txtETicket);
			txtPasswordETicket = (EditText) findViewById(R.id.txtPasswordETicket);
			txtEVoucher = (EditText) findViewById(R.id.txtEVoucher);
			txtPasswordEVoucher = (EditText) findViewById(R.id.txtPasswordEVoucher);
			btnConfirm = (Button) findViewById(R.id.btnConfirm);
		} catch (Exception ex) {
		}
	}

	/**
	 * Method to start activity listeners
	 */
	private void loadListeners() {
		// The whole listener setup shares one try block, so an exception at any step skips every
		// listener after it.
		try {
			// Only the FULL screen has the advanced/simple toggle; on other screens the extra
			// fields keep their layout visibility.
			if (typeScreen == TypeScreen.FULL) {
				txtAdvanced.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips between 0 and 1 so each tap swaps the form between its full and
						// simple versions.
						if (modoLayout == 0) {
							modoLayout = 1;
						} else {
							modoLayout = 0;
						}
						setLayoutComplete(modoLayout);
					}
				});
			}
			/**
			 * Check if ScrollView is at the end of the scroll or if the
			 * visibility of the menu needs to be changed
			 */
			svSolicitation.setEventChangedListener(new ClsCustomScrollView.EventScrollChangeListener() {
				// Size changes of the scroll view re-evaluate the top bar after 600 ms through
				// AniMenu.
				public void onSize() {
					AniMenu(600);
				}
			});
			/**
			 * Back button
			 */
			btnBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Value 1 makes closeActivity return RESULT_CANCELED.
					closeActivity(1);
				}
			});
			/**
			 * Confirm button
			 */
			btnConfirm.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					callSolicitation();
				}
			});
			/**
			 * Number
			 */
			txtNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						// Focus gain swaps in the highlighted drawable and black text, and focus
						// loss restores the plain drawable and dark gray text; the same pattern
						// repeats for each field below.
						customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Complement
			 */
			txtComplement.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytComplement, R.id.txtComplement, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Neighborhood
			 */
			txtNeighborhood.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood,
								R.drawable.mol_middle_cornes_select, R.color.black);
					} else {
						customLayoutSelected(R.id.lytNeighborhood, R.id.txtNeighborhood, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Passenger
			 */
			txtPassenger.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytPassenger, R.id.txtPassenger, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Cellphone
			 */
			txtCellphone.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Scheduled
			 */
			txtScheduled.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						// BASIC uses the middle-corner drawables for this field, the other screens
						// the bottom-corner ones.
						if (typeScreen == TypeScreen.BASIC) {
							customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled,
									R.drawable.mol_middle_cornes_select, R.color.black);
						} else {
							customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled,
									R.drawable.mol_bottom_cornes_select, R.color.black);
						}
					} else {
						if (typeScreen == TypeScreen.BASIC) {
							customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_middle_cornes,
									R.color.gray_dark);
						} else {
							customLayoutSelected(R.id.lytScheduled, R.id.txtScheduled, R.drawable.mol_bottom_cornes,
									R.color.gray_dark);
						}
					}
				}
			});
			/**
			 * Destination
			 */
			txtDestination.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						// BASIC uses middle-corner drawables, the other screens the mol_login
						// pair.
						if (typeScreen == TypeScreen.BASIC) {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestination,
									R.drawable.mol_middle_cornes_select, R.color.black);
						} else {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestination,
									R.drawable.mol_login_select, R.color.black);
						}
					} else {
						if (typeScreen == TypeScreen.BASIC) {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_middle_cornes,
									R.color.gray_dark);
						} else {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestination, R.drawable.mol_login,
									R.color.gray_dark);
						}
					}
				}
			});
			/**
			 * Destination Custom
			 */
			txtDestinationCustom.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						if (typeScreen == TypeScreen.BASIC) {
							// Shares the lytDestination row with txtDestination; only one of the
							// two fields is visible, depending on code_business.
							customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom,
									R.drawable.mol_middle_cornes_select, R.color.black);
						} else {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom,
									R.drawable.mol_login_select, R.color.black);
						}

					} else {
						if (typeScreen == TypeScreen.BASIC) {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom,
									R.drawable.mol_middle_cornes, R.color.gray_dark);
						} else {
							customLayoutSelected(R.id.lytDestination, R.id.txtDestinationCustom, R.drawable.mol_login,
									R.color.gray_dark);
						}

					}
				}
			});
			/**
			 * Reference
			 */
			txtReference.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytReference, R.id.txtReference, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Mask
			 */
			ClsUtil.setPhoneTextWatcher(txtCellphone);
			/**
			 * Datetime Picker
			 */
			txtScheduled.setFocusableInTouchMode(false);
			// Touch focus is disabled so a tap arrives as a click; the picker opens only when the
			// client's isNaoProgramar flag is false, otherwise the field stays unchanged.
			txtScheduled.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!App.getAppStatus().getCli().isNaoProgramar()) {
						callActDateTimePicker();
					}
				}
			});
			/**
			 * Forma PGTO
			 */
			txtFormaPGTO.setFocusableInTouchMode(false);
			// Not focusable by touch, so a tap opens the payment list instead of a keyboard.
			txtFormaPGTO.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuFormaPGTO();
				}
			});
			/**
			 * Destination Custom
			 */
			txtDestinationCustom.setFocusableInTouchMode(false);
			// The custom destination is picked from a fixed list, not typed.
			txtDestinationCustom.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					menuDestination();
				}
			});
			/**
			 * Search Business Name
			 */
			imgSearch.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With a code typed and no name row yet, moving focus to the top bar makes
					// txtCode lose focus, which starts the lookup in its focus listener. Otherwise
					// ActSearchBusiness opens with request 101; a numeric text such as "123" is
					// sent as an empty search, any other text as the search term.
					if (txtCode.getText().toString().trim().length() > 0 && (lytCodeName.getVisibility() == View.GONE)) {
						ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
						lytTopBar.requestFocusFromTouch();
					} else {
						Intent i = new Intent(v.getContext(), ActSearchBusiness.class);
						if (ClsUtil.isNumeric(txtCode.getText().toString())) {
							i.putExtra("search", "");
						} else {
							i.putExtra("search", txtCode.getText().toString());
						}
						startActivityForResult(i, 101);
					}
				}
			});
			/**
			 * Destination
			 */
			txtDestination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// DONE or NEXT on the destination keyboard moves straight to the payment
					// choice; other actions are left to the default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						menuFormaPGTO();
						handled = true;
					}
					return handled;
				}
			});
			/**
			 * Business Name Code
			 */
			txtCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			// Gaining focus clears the code and name and hides the name row, so re-entering the
			// field discards any previous lookup. Losing focus with text starts the lookup, shows
			// the name row and a spinner in place of the name; onGetBusinessName later swaps them
			// back.
			txtCode.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						// With E-VOUCHER the code row uses middle corners, otherwise bottom
						// corners.
						if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
							customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes_select,
									R.color.black);
						} else {
							customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_bottom_cornes_select,
									R.color.black);
						}
						txtCode.setText("");
						txtCodeName.setText("");
						lytCodeName.setVisibility(View.GONE);
					} else {
						customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
						if (!txtCode.getText().toString().equals("")) {
							getBusinessNameControl(txtCode.getText().toString());
							lytCodeName.setVisibility(View.VISIBLE);
							if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
								// The name row takes the same corner style as the code row,
								// depending on whether E-VOUCHER is the payment label.
								findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
							} else {
								findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_bottom_cornes);
							}
							txtCodeName.setVisibility(View.GONE);
							((ProgressBar) findViewById(R.id.pbProgress)).setVisibility(View.VISIBLE);
						}
					}
				}
			});
			txtCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only DONE is consumed here; moving focus to the top bar triggers the lookup
					// through the focus listener.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
						lytTopBar.requestFocusFromTouch();
						handled = true;
					}
					return handled;
				}
			});

			txtCode.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					// Fires only when the length is exactly six; dropping focus then starts the
					// lookup, so a six-digit code needs no explicit confirm.
					if (txtCode.getText().length() == 6) {
						ClsUtil.hideKeyboard(ActSolicitation.this, txtCode);
						lytTopBar.requestFocusFromTouch();
					}
				}
			});
			/**
			 * ETicket
			 */
			txtETicket.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytETicket, R.id.txtETicket, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Password E-Ticket
			 */
			txtPasswordETicket.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			// Password fields take numeric input and use bottom-corner drawables.
			txtPasswordETicket.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytPasswordETicket, R.id.txtPasswordETicket,
								R.drawable.mol_bottom_cornes_select, R.color.black);
					} else {
						customLayoutSelected(R.id.lytPasswordETicket, R.id.txtPasswordETicket,
								R.drawable.mol_bottom_cornes, R.color.gray_dark);
					}
				}
			});
			/**
			 * EVoucher
			 */
			txtEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes_select,
								R.color.black);
					} else {
						customLayoutSelected(R.id.lytEVoucher, R.id.txtEVoucher, R.drawable.mol_middle_cornes,
								R.color.gray_dark);
					}
				}
			});
			/**
			 * Password E-Voucher
			 */
			txtPasswordEVoucher.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			txtPasswordEVoucher.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean has_focus) {
					if (has_focus) {
						customLayoutSelected(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher,
								R.drawable.mol_bottom_cornes_select, R.color.black);
					} else {
						customLayoutSelected(R.id.lytPasswordEVoucher, R.id.txtPasswordEVoucher,
								R.drawable.mol_bottom_cornes, R.color.gray_dark);
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Mode 1 shows the passenger, cellphone and neighborhood/city rows and relabels the toggle
	 * "simple"; any other value hides them and relabels it "advanced".
	 */
	private void setLayoutComplete(int modo) {
		if (modo == 1) {
			txtAdvanced.setText(getString(R.string.lbl_simple));
			((RelativeLayout) findViewById(R.id.lytPassenger)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.lytCellphone)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.lytNeighborhoodCity)).setVisibility(View.VISIBLE);
		} else {
			txtAdvanced.setText(getString(R.string.lbl_advanced));
			((RelativeLayout) findViewById(R.id.lytPassenger)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytCellphone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.lytNeighborhoodCity)).setVisibility(View.GONE);
		}
	}

	/**
	 * AniMenu calls this from a Timer thread, so the visibility change is posted to the top bar to
	 * run on the UI thread.
	 */
	private void setVisibleMenu(final int visible) {
		lytTopBar.post(new Runnable() {
			@Override
			public void run() {
				lytTopBar.setVisibility(visible);
			}
		});
	}

	/**
	 * Method to start the loading dialog listeners
	 */
	private void dialogListeners() {
		/**
		 * Loading dialog
		 */
		loadingDialog.addListener(new IneDialog() {
			// Button codes match what was passed to setPositiveButton1/2: 1 is the submit
			// confirmation, 2 the scheduled notice, 3 the missing-number question.
			public void onCancel(int screenID) {
			}

			// Any dismissal closes the screen, with the dialog's screenID passed on as the close
			// value.
			public void onDismiss(int screenID, Object result) {
				closeActivity(screenID);
			}

			public void onActionCode(int code) {
			}

			// For code 1 this is the "yes" of the submit confirmation. For code 3 the first button
			// is labelled "no", so focus returns to the number field; case 3 then falls into the
			// empty default.
			public void onButton1(int code, Object value) {
				loadingDialog.dismiss();
				switch (code) {
				case 1:
					ClsDispatch dis = new ClsDispatch();
					// Payment label mapped to its short code; an unknown label gives "".
					String formaPgto = getCodeFormaPGTO(txtFormaPGTO.getText().toString());

					dis.setPassenger(txtPassenger.getText().toString());
					dis.setAddress(txtAddress.getText().toString());
					dis.setAddressNumber(txtNumber.getText().toString());
					dis.setComplement(txtComplement.getText().toString());
					dis.setNeighborhood(txtNeighborhood.getText().toString());
					dis.setCity(txtCity.getText().toString());
					// State comes from the address object, as the form has no state field.
					dis.setState(address.getState().toString());
					dis.setReference(txtReference.getText().toString());
					dis.setPhone1(null);
					dis.setPhone2(null);
					dis.setCellphone(txtCellphone.getText().toString());
					// The B5 build sends the chosen custom destination; otherwise an empty
					// destination is sent as the literal "A Definir".
					if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
						dis.setDestination(txtDestinationCustom.getText().toString());
					} else {
						if (txtDestination.getText().toString().trim().equals("")) {
							dis.setDestination("A Definir");
						} else {
							dis.setDestination(txtDestination.getText().toString());
						}
					}
					dis.setCodClienteVoucher(null);
					dis.setPayment(formaPgto);
					dis.setcC(null);
					dis.setRegistration(null);

					// "IMEDIATO" uses the current time for both dates. A picked schedule has
					// seconds appended, so a value ending in 14:30 becomes 14:30:00, while the
					// request time is now.
					if (txtScheduled.getText().toString().trim().equals("IMEDIATO")) {
						Date date = new Date();
						dis.setDatePrev(ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss"));
						dis.setqTRSolic(ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss"));
					} else {
						dis.setDatePrev(txtScheduled.getText().toString() + ":00");
						dis.setqTRSolic(ClsUtil.dateTime("dd/MM/yyyy HH:mm:ss"));
					}

					// Coordinates go through limitedNumber with 6 and their decimal point becomes
					// a comma, so -19.912345 is sent as "-19,912345".
					dis.setLat(String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)).replace(".", ","));
					dis.setLng(String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)).replace(".", ","));
					dis.setCodCoop(null);
					dis.setCompanyID(txtCode.getText().toString());
					dis.setToken(App.getAppStatus().getCrypto().getTokenSalt());
					// Password source depends on the payment code: "E" uses the e-ticket password,
					// "R" the e-voucher password, anything else sends null.
					if (formaPgto.equals("E")) {
						dis.setPassword(txtPasswordETicket.getText().toString());
					} else {
						if (formaPgto.equals("R")) {
							dis.setPassword(txtPasswordEVoucher.getText().toString());
						} else {
							dis.setPassword(null);
						}
					}
					if (formaPgto.equals("E")) {
						dis.setVoucher(txtETicket.getText().toString());
					} else {
						if (formaPgto.equals("R")) {
							// Dots and dashes are stripped from the e-voucher number, so
							// "12.345-6" is sent as "123456".
							dis.setVoucher(txtEVoucher.getText().toString().replace(".", "").replace("-", ""));
						} else {
							dis.setVoucher(null);
						}
					}

					// The response arrives in onGetTaxiPost.
					dispatchControl(dis);
					break;
				case 3:
					txtNumber.requestFocus();
				default:
				}
			}

			// For code 2, the OK of the scheduled notice, the screen closes with RESULT_OK. For
			// code 3 the second button is labelled "yes": the missing number is accepted and the
			// same submit confirmation as callSolicitation is opened.
			public void onButton2(int code, Object value) {
				loadingDialog.dismiss();
				switch (code) {
				case 2:
					closeActivity(0);
					break;
				case 3:
					loadingDialog.show(R.drawable.ic_notice, false, false);
					loadingDialog.setText(getString(R.string.msg_solicitation_1));
					loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
					loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
					break;
				default:
				}
			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String action) {
			}
		});
	}

	/**
	 * Method to start dispatch dialog listeners
	 */
	private void dispListeners() {
		/**
		 * Dispatch Control listeners
		 */
		ctrDisp.addListener(new IneDispatch() {
			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object listObject) {
			}

			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String business) {
				// On success the spinner gives way to the name and the view scrolls down, to the
				// e-voucher field for E-VOUCHER or to txtFocus otherwise.
				if (typeResp == TypeRespInfoDispatch.SUCCESS) {
					txtCodeName.setVisibility(View.VISIBLE);
					((ProgressBar) findViewById(R.id.pbProgress)).setVisibility(View.GONE);
					txtCodeName.setText(business);
					if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
						setScrollViewFinal(R.id.txtEVoucher);
					} else {
						setScrollViewFinal(R.id.txtFocus);
					}
				} else {
					// No name for the code: the progress gives way to the empty name.
					txtCodeName.setVisibility(View.VISIBLE);
					((ProgressBar) findViewById(R.id.pbProgress)).setVisibility(View.GONE);
				}
			}

			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp, List<ClsMarkerTaxi> listMaker) {
			}

			@Override
			public void onGetTaxiPost(String corridaId) {
				// Only a non-null id other than "LIMIT_EXCEEDED" moves on: immediate rides open
				// the dispatch screen, scheduled ones show a notice whose OK closes this screen.
				// Every other response leaves the form open.
				if (corridaId != null && !corridaId.equals("LIMIT_EXCEEDED"))
					if (txtScheduled.getText().toString().equals("IMEDIATO")) {
						callActDispatch(corridaId);
					} else {
						ActSolicitation.this.showDialogScheduled();
					}
			}

			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
			}

			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch typeResp, String responseDisp) {
			}

			@Override
			public void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String responseDisp) {
			}

			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
			}

		});
	}

	/**
	 * 
	 * Method to start the dialog of demo listeners
	 */
	private void demoListeners() {
		// Tapping the demo marks it as viewed. The checkbox writes "1" or "0" both to the
		// in-memory config and to preferences under the dialog's tag, and callDemo shows the demo
		// only while the value is "0".
		demo.addListener(new IneDialogDemo() {
			@Override
			public void onClickLayout(String tag) {
				viewDemo = true;
			}

			@Override
			public void onClickCheck(String tag, boolean status) {
				if (status) {
					App.getAppStatus().getConf().setDemoSolicitation("1");
					ctrConf.savePreferences(tag, "1");
				} else {
					App.getAppStatus().getConf().setDemoSolicitation("0");
					ctrConf.savePreferences(tag, "0");
				}
			}
		});
	}

	/**
	 * Method to change the layout according to the selected image and text
	 * color.
	 * 
	 * @param int layout view.
	 * @param int
	 *            editView view
	 * @param int
	 *            backgroundRes resource
	 * @param int
	 *            colorFont resource
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void customLayoutSelected(int layout, int editView, int backgroundRes, int colorFont) {
		// A background of 0 clears the drawable instead of loading a resource.
		if (backgroundRes == 0) {
			findViewById(layout).setBackground(null);
		} else {
			findViewById(layout).setBackgroundResource(backgroundRes);
		}
		// Only OLD uses the passed text color; the other screens always use black, whatever the
		// focus state.
		if (typeScreen == TypeScreen.OLD) {
			((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
		} else {
			((EditText) findViewById(editView)).setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * loadingDialog and ctrConf are created on every start because listeners and restore code use
	 * both.
	 */
	private void restoreActivity(Bundle savedInstanceState) {
		loadingDialog = new ActDialog(this, this);
		ctrConf = new CtrConfig(this);
		try {
			// A first start reads the intent, creates the dispatch controller, offers the demo and
			// fills the form.
			if (savedInstanceState == null) {
				/**
				 * Load data for manipulation
				 */
				loadData();
				/**
				 * Create dispatch class
				 */
				ctrDisp = new CtrDispatch(this);
				viewDemo = callDemo();
				loadDataActivity();
			} else {
				/**
				 * Restauração do estado da Aplicação
				 */
				ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
				// When an app status already exists, the saved one replaces it only if its restore
				// time is newer; for example, a saved 500 against a current 400 wins, but a saved
				// 300 does not.
				if (App.getAppStatus() == null) {
					App.setAppStatus(appStatus);
				} else {
					if (appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore()) {
						App.setAppStatus(appStatus);
					}
				}
				/**
				 * Loading dialog
				 */
				restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
				/**
				 * Dispatch class
				 */
				ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
				// The controller's own dialog is restored from the separately saved "dialog"
				// entry.
				ctrDisp.restoreClass(this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));
				address = (ClsAddress) savedInstanceState.getSerializable("address");
				passenger = savedInstanceState.getString("passenger");
				cellphone = savedInstanceState.getString("cellphone");
				txtFormaPGTO.setText(savedInstanceState.getString("payment"));
				// Passing false re-applies the payment rows without moving focus or opening the
				// keyboard.
				layoutFormaPGTO(txtFormaPGTO.getText().toString(), false);
				txtCode.setText(savedInstanceState.getString("codeBusiness"));
				txtCodeName.setText(savedInstanceState.getString("nameBusiness"));
				txtETicket.setText(savedInstanceState.getString("eTicket"));
				txtPasswordETicket.setText(savedInstanceState.getString("passwordETicket"));
				txtEVoucher.setText(savedInstanceState.getString("eVoucher"));
				txtPasswordEVoucher.setText(savedInstanceState.getString("passwordEVoucher"));
				// A non-empty saved name means a finished lookup, so the code row gets its resting
				// style and the name row is shown again.
				if (!savedInstanceState.getString("nameBusiness").equals("")) {
					customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
					lytCodeName.setVisibility(View.VISIBLE);
				}
				/**
				 * Verify input
				 */
				if (txtNumber.isFocused()) {
					customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select,
							R.color.black);
				}
				// modoLayout is only saved on FULL screens, so it is only read back there.
				if (typeScreen == TypeScreen.FULL) {
					modoLayout = savedInstanceState.getInt("modoLayout");
					setLayoutComplete(modoLayout);
				}
				viewDemo = savedInstanceState.getBoolean("viewDemo");
				AniMenu(2000L);
				// The demo returns only if it was neither skipped nor tapped before recreation.
				if (!viewDemo) {
					callDemo();
				}
			}
			// The B5 build swaps the typed destination for the fixed-list field.
			if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
				txtDestination.setVisibility(View.GONE);
				txtDestinationCustom.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns false when it shows the demo and true when the stored preference is anything but
	 * "0", so the result feeds viewDemo directly.
	 */
	private boolean callDemo() {
		boolean result = false;
		if (App.getAppStatus().getConf().getDemoSolicitation().equals("0")) {
			demo = new ActDialogDemo(this, R.layout.lyt_demo_solicitation, "demoSolicitation");
			demoListeners();
			demo.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Method to load the list of the available payment methods
	 */
	public static String[] getFormaPGTO() {
		// Sorts lstPgto with the FormaPGTO comparator, sizes the array from it, then fills the
		// array by iterating getFormaPGTO() again.
		int i = 0;
		List<ClsClient.FormaPGTO> lstPgto = App.getAppStatus().getCli().getFormaPGTO();
		Collections.sort(lstPgto, new ClsClient.FormaPGTO());
		String names[] = new String[lstPgto.size()];

		for (ClsClient.FormaPGTO value : App.getAppStatus().getCli().getFormaPGTO()) {
			names[i] = value.getFormaPgto().toString();
			i++;
		}
		return names;
	}

	/**
	 * Method to restore loading dialog
	 * 
	 * @param ClsDialog
	 *            stateDialog
	 */
	private void restoreDialog(ClsDialog stateDialog) {
		// Only a dialog saved as visible is acted on: one in CLOSING state is dismissed, any other
		// is rebuilt with its saved icon, progress and cancel flags and then given its saved
		// content.
		if (stateDialog != null) {
			if (stateDialog.isVisible()) {
				if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
					loadingDialog.dismiss();
				} else {
					loadingDialog = new ActDialog(this, this);
					loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(),
							stateDialog.isAtiveCancel());
					loadingDialog.setDlg(stateDialog);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys written here are read back in restoreActivity; a new piece of state needs both
		// sides, and modoLayout uses the same FULL condition on each.
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getAppStatus());
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		outState.putSerializable("ctrDisp", ctrDisp);
		outState.putSerializable("address", address);
		outState.putString("passenger", passenger);
		outState.putString("cellphone", cellphone);
		outState.putString("payment", txtFormaPGTO.getText().toString());
		outState.putString("codeBusiness", txtCode.getText().toString());
		outState.putString("nameBusiness", txtCodeName.getText().toString());
		outState.putString("eTicket", txtETicket.getText().toString());
		outState.putString("passwordETicket", txtPasswordETicket.getText().toString());
		outState.putString("eVoucher", txtEVoucher.getText().toString());
		outState.putString("passwordEVoucher", txtPasswordEVoucher.getText().toString());
		if (typeScreen == TypeScreen.FULL) {
			outState.putInt("modoLayout", modoLayout);
		}
		outState.putBoolean("viewDemo", viewDemo);
	}

	/**
	 * Method to show or hide the menu, after a delay, depending on the height
	 * of the scroll view
	 * 
	 * @param switchTime
	 *            value time in milliseconds. 0 for immediate display.
	 */
	private void AniMenu(long switchTime) {
		// Cancelling the previous timer means only the most recent call fires. After the delay the
		// scroll view's modification time is stamped and the top bar shows when the view is taller
		// than 200 px, else hides; a height of 180 hides it.
		if (timerAniMenu != null) {
			timerAniMenu.cancel();
		}
		timerAniMenu = new Timer();
		timerAniMenu.schedule(new TimerTask() {
			public void run() {
				svSolicitation.setTimeLastModification(System.currentTimeMillis());
				if (svSolicitation.getHeight() > 200) {
					setVisibleMenu(View.VISIBLE);
				} else {
					setVisibleMenu(View.GONE);
				}
			}
		}, switchTime);
	}

	/**
	 * Method to load the data from the activity
	 */
	private void loadDataActivity() {
		// Fields are filled from the address; the passenger falls back to the intent value only
		// when the address passenger is "".
		txtAddress.setText(address.getAddress());
		txtNumber.setText(address.getNumber());
		txtComplement.setText(address.getComplement());
		txtNeighborhood.setText(address.getNeighborhood());
		txtCity.setText(address.getCity());
		txtPassenger.setText(address.getPassenger().equals("") ? passenger : address.getPassenger());
		txtCellphone.setText(cellphone);
		// When the client does not require a payment choice, "Dinheiro" is preselected, which
		// getCodeFormaPGTO maps to "D".
		if (!App.getAppStatus().getCli().isObrigarFormaPGTO()) {
			txtFormaPGTO.setText("Dinheiro");
		}
		if (App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
			txtDestinationCustom.setText(address.getDestination());
		} else {
			txtDestination.setText(address.getDestination());
		}
		txtReference.setText(address.getReference());
		// Runs last so the focus rules see the filled text.
		directControl();
	}

	/**
	 * Method to load the data from the activity load
	 */
	private void loadDataScreen() {
		// Inicializar Objeto
		Intent intent = getIntent();
		// The intent must carry "typeScreen"; this runs before setContentView.
		typeScreen = (TypeScreen) intent.getExtras().getSerializable("typeScreen");
	}

	/**
	 * Method to load the data from the activity load
	 */
	private void loadData() {
		// Inicializar Objeto
		Intent intent = getIntent();
		// When the client's isNumeroNull flag is set, the number is cleared, which later makes
		// directControl put focus on the number field.
		address = (ClsAddress) intent.getExtras().getSerializable("obj");
		if (address != null) {
			if (App.getAppStatus().getCli().isNumeroNull()) {
				address.setNumber("");
			}
		}
		passenger = intent.getExtras().getString("passenger");
		cellphone = intent.getExtras().getString("cellphone");
	}

	/**
	 * Method to get the business name control
	 * 
	 * @param String
	 *            code
	 */
	private void getBusinessNameControl(final String code) {
		// The lookup is started on the UI thread; its result arrives in onGetBusinessName.
		runOnUiThread(new Runnable() {
			public void run() {
				ctrDisp.getBusinessName(0, code, false);
			}
		});
	}

	/**
	 * @param idView
	 */
	private void setScrollViewFinal(final int idView) {
		// A one-shot 1000 ms timer cancels itself, then posts to the scroll view to scroll to the
		// bottom, focus idView and hide the keyboard there.
		final Timer timerScrollView = new Timer();
		timerScrollView.schedule(new TimerTask() {
			public void run() {
				timerScrollView.cancel();
				svSolicitation.post(new Runnable() {
					public void run() {
						svSolicitation.fullScroll(View.FOCUS_DOWN);
						((EditText) findViewById(idView)).requestFocus();
						ClsUtil.hideKeyboard(ActSolicitation.this, (EditText) findViewById(idView));
					}
				});
			}
		}, 1000);
	}

	/**
	 * Method to get the payment or payment method
	 * 
	 * @param String
	 *            formaPGTO
	 */
	@SuppressLint("DefaultLocale")
	private String getCodeFormaPGTO(String formaPGTO) {
		// Comparisons use the upper-cased label, so "E-Voucher" gives "R" and "Cartão Visa" gives
		// "I"; any label not listed yields "".
		String result;
		if (formaPGTO.toUpperCase().equals("DINHEIRO")) {
			result = "D";
		} else if (formaPGTO.toUpperCase().equals("CARTÃO")) {
			result = "C";
		} else if (formaPGTO.toUpperCase().equals("VOUCHER")) {
			result = "V";
		} else if (formaPGTO.toUpperCase().equals("CARTÃO MASTERCARD")) {
			result = "M";
		} else if (formaPGTO.toUpperCase().equals("CARTÃO VISA")) {
			result = "I";
		} else if (formaPGTO.toUpperCase().equals("E-TICKET")) {
			result = "E";
		} else if (formaPGTO.toUpperCase().equals("WAPPA")) {
			result = "W";
		} else if (formaPGTO.toUpperCase().equals("COOPATAXI CARD")) {
			result = "A";
		} else if (formaPGTO.toUpperCase().equals("CARTÃO AMEX")) {
			result = "X";
		} else if (formaPGTO.toUpperCase().equals("E-VOUCHER")) {
			result = "R";
		} else if (formaPGTO.toUpperCase().equals("VOUCHER AVULSO")) {
			result = "VA";
		} else if (formaPGTO.toUpperCase().equals("CHEQUE")) {
			result = "CH";
		} else if (formaPGTO.toUpperCase().equals("CARTÃO DE DÉBITO")) {
			result = "11";
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Method of directional control
	 */
	private void directControl() {
		// Every cursor is moved to the end of its text before focus is chosen.
		txtAddress.setSelection(txtAddress.length());
		txtNumber.setSelection(txtNumber.length());
		txtComplement.setSelection(txtComplement.length());
		txtNeighborhood.setSelection(txtNeighborhood.length());
		txtCity.setSelection(txtCity.length());
		txtPassenger.setSelection(txtPassenger.length());
		txtCellphone.setSelection(txtCellphone.length());
		if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
			txtDestination.setSelection(txtDestination.length());
		}
		txtReference.setSelection(txtReference.length());
		// Focus goes to the first field that needs attention: an empty number, a number containing
		// "-" (selected for replacement), an empty complement, an empty neighborhood, then an
		// empty destination outside the B5 build. The top bar is re-checked after 2 s.
		if (txtNumber.getText().toString().equals("")) {
			txtNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			ClsUtil.showKeyboard(this, txtNumber);
			txtNumber.requestFocus();
			customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
		} else if (txtNumber.getText().toString().contains("-")) {
			txtNumber.selectAll();
			txtNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			ClsUtil.showKeyboard(this, txtNumber);
			txtNumber.requestFocus();
			customLayoutSelected(R.id.lytNumber, R.id.txtNumber, R.drawable.mol_middle_cornes_select, R.color.black);
		} else if (txtComplement.getText().toString().equals("")) {
			txtComplement.requestFocus();
			ClsUtil.showKeyboard(this, txtComplement);
		} else if (txtNeighborhood.getText().toString().equals("")) {
			txtNeighborhood.requestFocus();
			ClsUtil.showKeyboard(this, txtNeighborhood);
		} else {
			if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
				if (txtDestination.getText().toString().equals("")) {
					txtDestination.requestFocus();
					ClsUtil.showKeyboard(this, txtDestination);
				}
			}
		}
		AniMenu(2000L);
	}

	/**
	 * Method to call the dispatch activity
	 * 
	 * @param corridaId
	 *            ride id
	 */
	private void callActDispatch(String corridaId) {
		// ActDispatch gets the ride id and zero coordinates; this screen then closes with
		// RESULT_OK right away.
		Intent intent = new Intent(this, ActDispatch.class);
		intent.putExtra("corridaId", corridaId);
		intent.putExtra("latitude", 0);
		intent.putExtra("longitude", 0);
		startActivityForResult(intent, 310);
		closeActivity(0);
	}

	/**
	 * Method for dispatch control
	 * 
	 * @param dip
	 *            Dispatch class
	 */
	private void dispatchControl(final ClsDispatch dip) {
		// Posted to the UI thread; the response comes back through onGetTaxiPost.
		runOnUiThread(new Runnable() {
			public void run() {
				ctrDisp.getTaxiPost(0, dip, true);
			}
		});
	}

	@SuppressLint("DefaultLocale")
	private void menuFormaPGTO() {
		// you must put keyboard hide line here
		ClsUtil.hideKeyboard(ActSolicitation.this, txtFormaPGTO);
		AlertDialog.Builder builder = new AlertDialog.Builder(ActSolicitation.this);
		// Entries come from the client's payment methods via getFormaPGTO.
		final ListAdapter adapter = new AdpMenuPGTO(ActSolicitation.this, getFormaPGTO());

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = (String) adapter.getItem(which);
				txtFormaPGTO.setText(value);
				// true moves focus to the first field the chosen payment needs.
				layoutFormaPGTO(value, true);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void menuDestination() {
		// you must put keyboard hide line here
		ClsUtil.hideKeyboard(ActSolicitation.this, txtDestinationCustom);
		AlertDialog.Builder builder = new AlertDialog.Builder(ActSolicitation.this);
		// Only two fixed destinations are offered; choosing one chains straight into the payment
		// menu.
		final ListAdapter adapter = new AdpMenuPGTO(ActSolicitation.this,
				new String[] { "Aeroporto Confins", "Aeroporto Pampulha" });

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String value = (String) adapter.getItem(which);
				txtDestinationCustom.setText(value);
				menuFormaPGTO();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 
	 * @param value
	 * @param setFocusCode
	 *            if true put focus in the field txtCode
	 */
	private void layoutFormaPGTO(String value, boolean setFocusCode) {
		// First branch: "VOUCHER" or "VOUCHER AVULSO" as value, or "COOPATAXI CARD" as the current
		// txtFormaPGTO text. It shows the code row and clears and hides both e-ticket and
		// e-voucher rows. E-TICKET hides the code rows and shows e-ticket rows, E-VOUCHER shows
		// the code plus e-voucher rows, and any other label hides and clears them all.
		if (value.toUpperCase(Locale.getDefault()).equals("VOUCHER")
				|| value.toUpperCase(Locale.getDefault()).equals("VOUCHER AVULSO")
				|| txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("COOPATAXI CARD")) {
			((RelativeLayout) findViewById(R.id.lytETicket)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordETicket)).setVisibility(View.GONE);
			txtETicket.setText("");
			txtPasswordETicket.setText("");
			((RelativeLayout) findViewById(R.id.lytEVoucher)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordEVoucher)).setVisibility(View.GONE);
			txtEVoucher.setText("");
			txtPasswordEVoucher.setText("");
			if (typeScreen == TypeScreen.BASIC) {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes,
						R.color.gray_dark);
			} else {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
			}
			lytCode.setVisibility(View.VISIBLE);
			if (setFocusCode) {
				txtCode.requestFocus();
				ClsUtil.showKeyboard(this, txtCode);
			}
		} else if (value.toUpperCase(Locale.getDefault()).equals("E-TICKET")) {
			lytCode.setVisibility(View.GONE);
			lytCodeName.setVisibility(View.GONE);
			txtCode.setText("");
			txtCodeName.setText("");
			((RelativeLayout) findViewById(R.id.lytEVoucher)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordEVoucher)).setVisibility(View.GONE);
			txtEVoucher.setText("");
			txtPasswordEVoucher.setText("");
			if (typeScreen == TypeScreen.BASIC) {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes,
						R.color.gray_dark);
			} else {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
			}
			((RelativeLayout) findViewById(R.id.lytETicket)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.lytPasswordETicket)).setVisibility(View.VISIBLE);
			if (setFocusCode) {
				txtETicket.requestFocus();
				ClsUtil.showKeyboard(this, txtETicket);
			}
		} else if (value.toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
			txtCode.setText("");
			txtCodeName.setText("");
			((RelativeLayout) findViewById(R.id.lytETicket)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordETicket)).setVisibility(View.GONE);
			txtETicket.setText("");
			txtPasswordETicket.setText("");
			if (typeScreen == TypeScreen.BASIC) {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes,
						R.color.gray_dark);
			} else {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_top_cornes, R.color.gray_dark);
			}
			lytCode.setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.lytEVoucher)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.lytPasswordEVoucher)).setVisibility(View.VISIBLE);
			// With e-voucher rows below, the code and name rows take middle corners.
			customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
			findViewById(R.id.lytCodeName).setBackgroundResource(R.drawable.mol_middle_cornes);
			if (setFocusCode) {
				txtCode.requestFocus();
				ClsUtil.showKeyboard(this, txtCode);
			}
		} else {
			if (typeScreen == TypeScreen.BASIC) {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_middle_cornes,
						R.color.gray_dark);
			} else {
				customLayoutSelected(R.id.lytFormaPGTO, R.id.txtFormaPGTO, R.drawable.mol_login, R.color.gray_dark);
			}
			lytCode.setVisibility(View.GONE);
			lytCodeName.setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytETicket)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordETicket)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytEVoucher)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.lytPasswordEVoucher)).setVisibility(View.GONE);
			txtCode.setText("");
			txtCodeName.setText("");
			txtETicket.setText("");
			txtPasswordETicket.setText("");
			txtEVoucher.setText("");
			txtPasswordEVoucher.setText("");
		}
	}

	/**
	 * Method to make request at the time of the ride
	 */
	private void callSolicitation() {
		// The confirmation dialog's answer is handled in onButton1 and onButton2 with code 1.
		if (validateOperation()) {
			loadingDialog.show(R.drawable.ic_notice, false, false);
			loadingDialog.setText(getString(R.string.msg_solicitation_1));
			loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
			loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
		}
	}

	/**
	 * Validation method
	 * 
	 * @return boolean
	 */
	private boolean validateOperation() {
		// Checks run in order and stop at the first failure, which shows a 3 s alert and focuses
		// the offending field. A number containing "-" is rejected. An empty number is rejected if
		// the complement is also empty; otherwise it asks the code 3 question and returns false,
		// leaving submission to onButton2.
		boolean result = false;

		if (txtNumber.getText().toString().contains("-")) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_2), -1,
					3000, null);
			txtNumber.requestFocus();
		} else if (txtNumber.getText().toString().trim().length() == 0) {
			if (txtComplement.getText().toString().trim().length() == 0) {
				loadingDialog.show(R.drawable.ic_alert, false, false);
				loadingDialog.dismissTime(getString(R.string.msg_solicitation_2), -1,
						3000, null);
				txtNumber.requestFocus();
			} else {
				loadingDialog.show(R.drawable.ic_notice, false, false);
				loadingDialog.setText(getString(R.string.msg_solicitation_13));
				loadingDialog.setPositiveButton1(3, getString(R.string.lbl_no));
				loadingDialog.setPositiveButton2(3, getString(R.string.lbl_yes));
			}
		} else if (txtNeighborhood.getText().toString().equals("")) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_9), -1, 3000,
					null);
			txtNeighborhood.requestFocus();
		} else if (txtNeighborhood.getText().toString().trim().length() < 3) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_8), -1, 3000,
					null);
			txtNeighborhood.requestFocus();
		} else if (!ClsUtil.checkTextRepeated(txtNeighborhood.getText().toString().trim())) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_8), -1, 3000,
					null);
			txtNeighborhood.requestFocus();
		} else if (txtPassenger.getText().toString().trim().equals("")) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_14), -1, 3000,
					null);
			txtPassenger.requestFocus();
		} else if (txtCellphone.getText().toString().trim().equals("")
				|| txtCellphone.getText().toString().trim().length() < 14) {
			loadingDialog.show(R.drawable.ic_alert, false, false);
			loadingDialog.dismissTime(getString(R.string.msg_solicitation_3), -1, 3000,
					null);
			txtCellphone.requestFocus();
		} else {
			/**
			 * Verify destination
			 */
			if (App.getAppStatus().getCli().isObrigarDestino()) {
				if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
					if (txtDestination.getText().toString().equals("")) {
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.msg_solicitation_4), -1,
								3000, null);
						txtDestination.requestFocus();
					} else if (txtDestination.getText().toString().trim().length() < 3) {
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1,
								3000, null);
						txtDestination.requestFocus();
					} else if (!ClsUtil.checkTextRepeated(txtDestination.getText().toString().trim())) {
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1,
								3000, null);
						txtDestination.requestFocus();
					} else {
						result = true;
					}
				} else {
					if (txtDestinationCustom.getText().toString().equals("")) {
						menuDestination();
						loadingDialog.show(R.drawable.ic_alert, false, false);
						loadingDialog.dismissTime(getString(R.string.msg_solicitation_6), -1,
								3000, null);
					} else {
						result = true;
					}
				}
			} else {
				result = true;
			}
			/**
			 * Verifica forma de pagamento
			 */
			if (result) {
				// result is reset so the payment checks alone decide the outcome.
				result = false;
				// With no label chosen, the payment menu opens under the alert.
				if (txtFormaPGTO.getText().toString().equals("")) {
					menuFormaPGTO();
					loadingDialog.show(R.drawable.ic_alert, false, false);
					loadingDialog.dismissTime(getString(R.string.msg_solicitation_7), -1,
							3000, null);
				} else {
					// The voucher-type labels need a company code.
					if ((txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("VOUCHER")
							|| txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault())
									.equals("VOUCHER AVULSO"))
							|| txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault())
									.equals("COOPATAXI CARD")) {
						if (txtCode.getText().toString().trim().equals("")) {
							loadingDialog.show(R.drawable.ic_alert, false, false);
							loadingDialog.dismissTime(getString(R.string.msg_solicitation_10), -1,
									3000, null);
							txtCode.requestFocus();
						} else {
							result = true;
						}
					} else {
						result = true;
					}

					// E-VOUCHER needs code, e-voucher number and password, in that order; this
					// overrides the result set just above.
					if (txtFormaPGTO.getText().toString().toUpperCase(Locale.getDefault()).equals("E-VOUCHER")) {
						if (txtCode.getText().toString().trim().equals("")) {
							loadingDialog.show(R.drawable.ic_alert, false, false);
							loadingDialog.dismissTime(getString(R.string.msg_solicitation_10), -1,
									3000, null);
							txtCode.requestFocus();
							result = false;
						} else if (txtEVoucher.getText().toString().trim().equals("")) {
							loadingDialog.show(R.drawable.ic_alert, false, false);
							loadingDialog.dismissTime(getString(R.string.msg_solicitation_11), -1,
									3000, null);
							txtEVoucher.requestFocus();
							result = false;
						} else if (txtPasswordEVoucher.getText().toString().trim().equals("")) {
							loadingDialog.show(R.drawable.ic_alert, false, false);
							loadingDialog.dismissTime(getString(R.string.msg_solicitation_12), -1,
									3000, null);
							txtPasswordEVoucher.requestFocus();
							result = false;
						} else {
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	private void showDialogScheduled() {
		loadingDialog.show(R.drawable.ic_info, false, false);
		loadingDialog.setText(getString(R.string.msg_solicitation_5));
		// Button code 2 makes onButton2 close with RESULT_OK.
		loadingDialog.setPositiveButton2(2, "OK");
	}

	private void closeActivity(int value) {
		if (!App.getContext().getString(R.string.code_business).toUpperCase().equals("B5")) {
			ClsUtil.hideKeyboard(this, txtDestination);
		}
		// The dispatch controller is told to cancel its pending command before the screen
		// finishes.
		ctrDisp.setCancelCommand(true);
		// Value 0 returns RESULT_OK; any other value returns RESULT_CANCELED.
		if (value == 0) {
			this.setResult(RESULT_OK);
		} else {
			this.setResult(RESULT_CANCELED);
		}
		finish();
		// Called after finish so the slide-right animation applies to the exit.
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 101 is the company search: its code and name fill the form in the looked-up
		// state. Request 102 is the date picker, whose "dateTime" extra replaces the schedule
		// text.
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				ClsBusiness bus = (ClsBusiness) data.getExtras().getSerializable("business");
				txtCode.setText(bus.getCode());
				txtCodeName.setText(bus.getName());
				customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_middle_cornes, R.color.gray_dark);
				setScrollViewFinal(R.id.txtFocus);
			}
		} else if (requestCode == 102) {
			if (resultCode == RESULT_OK) {
				txtScheduled.setText(data.getExtras().getString("dateTime"));
			}
		}
	}

	private void callActDateTimePicker() {
		Intent intent = new Intent(this, ActDateTimePicker.class);
		// The current schedule text is sent under the same "dateTime" key that onActivityResult
		// reads back.
		intent.putExtra("dateTime", txtScheduled.getText().toString());
		this.startActivityForResult(intent, 102);
	}

	/**
	 * Method to process the "on keyDown" events of the buttons
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back is consumed and closes with value 1, so the caller gets RESULT_CANCELED; other keys
		// go to the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity(1);
		} else {
			handled = super.onKeyDown(keyCode, keyEvent);
		}
		return handled;
	}
}
